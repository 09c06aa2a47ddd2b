package camera;

/** Stand-in for a camera library's capture session, a fragment of another library merged into this project: no members are called. */
public class CaptureSession {
}
