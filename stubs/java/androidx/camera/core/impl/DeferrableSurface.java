package androidx.camera.core.impl;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

/** Stand-in for a camera library's deferrable surface, a fragment of another library merged into this project: the called members only. */
public class DeferrableSurface {
    /**
     * The termination future is done from the start and close does nothing here, unlike CameraX,
     * where termination completes only after close and when the surface is no longer in use.
     */
    public ListenableFuture<Void> terminationFuture = Futures.immediateVoidFuture();

    public void close() {
    }
}
