package camera;

/** Stand-in for a camera zoom control, a fragment of another library merged into this project: the called member only. */
public interface ZoomHandler {
    void applyZoom(float ratio, futures.FutureCompleter completer);
}
