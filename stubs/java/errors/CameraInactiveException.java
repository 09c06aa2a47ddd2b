package errors;

/** Stand-in for a camera library's inactive-camera error, a fragment of another library merged into this project: the called constructor only. */
public final class CameraInactiveException extends Exception {
    public CameraInactiveException(String message) {
        super(message);
    }
}
