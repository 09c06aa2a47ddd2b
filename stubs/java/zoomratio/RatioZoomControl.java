package zoomratio;

/** Stand-in for a zoom-ratio camera zoom control, a fragment of another library merged into this project: the called members only. */
public final class RatioZoomControl implements camera.ZoomHandler {
    public float currentRatio;
    public float targetRatio;
    public android.util.Range ratioRange;

    @Override
    public void applyZoom(float ratio, futures.FutureCompleter completer) {
        targetRatio = ratio;
    }
}
