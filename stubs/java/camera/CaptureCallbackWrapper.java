package camera;

import android.hardware.camera2.CameraCaptureSession;

/** Stand-in for a camera library's capture callback wrapper, a fragment of another library merged into this project: the called field only. */
public class CaptureCallbackWrapper {
    public CameraCaptureSession.CaptureCallback wrappedCallback;
}
