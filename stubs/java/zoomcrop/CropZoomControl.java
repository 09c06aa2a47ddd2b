package zoomcrop;

/** Stand-in for a crop-region camera zoom control, a fragment of another library merged into this project: the called members only. */
public final class CropZoomControl implements camera.ZoomHandler {
    public android.graphics.Rect cropRegion;
    public android.graphics.Rect pendingCropRegion;
    public cameracompat.CharacteristicsReader characteristics;

    @Override
    public void applyZoom(float ratio, futures.FutureCompleter completer) {
    }
}
