package camera;

/** Stand-in for a camera capture session control, a fragment of another library merged into this project: the called member only. */
public interface SessionControl {
    void refreshSession();
}
