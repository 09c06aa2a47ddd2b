package camera;

/** Stand-in for a camera zoom state, a fragment of another library merged into this project: the called member only. */
public class ZoomStateHolder {
    public float zoomRatio = 1.0F;

    public void resetToDefaults() {
        zoomRatio = 1.0F;
    }
}
