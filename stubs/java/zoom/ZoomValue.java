package zoom;

/** Stand-in for a camera zoom value, a fragment of another library merged into this project: the called members only. */
public final class ZoomValue {
    public final float zoomRatio;

    public ZoomValue(float zoomRatio) {
        this.zoomRatio = zoomRatio;
    }

    public static ZoomValue from(camera.ZoomStateHolder state) {
        return new ZoomValue(state.zoomRatio);
    }
}
