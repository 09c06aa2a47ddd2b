package camera;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import java.util.HashSet;

/** Stand-in for a camera library's camera, a fragment of another library merged into this project: the called members only. */
public class CameraImpl {
    public final HashSet<CaptureSession> configuringForClose = new HashSet<>();

    public ListenableFuture<Void> releaseSession(CaptureSession session) {
        return Futures.immediateVoidFuture();
    }
}
