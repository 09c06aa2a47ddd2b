package app.printing;

import H3.f_2;

import android.os.Handler;
import android.os.Looper;

import j4.ResultCallback;

import k4.ResultEventCallback;

/**
 * Re-posts every result to the main looper, so the wrapped callback runs there rather than inside
 * the calling method.
 */
public final class MainThreadCallback implements ResultEventCallback {
    public final int mode;
    public final Handler handler;
    public final ResultCallback callback;

    public MainThreadCallback(ResultCallback callback, int mode) {
        this.mode = mode;
        // Both branches set the same two fields; only the order differs.
        switch (mode) {
            case 1:
                this.callback = callback;
                this.handler = new Handler(Looper.getMainLooper());
                return;
            default:
                this.handler = new Handler(Looper.getMainLooper());
                this.callback = callback;
                return;
        }
    }

    @Override
    public final void fail(String code, String message, Object details) {
        switch (this.mode) {
            case 0:
                // Selector 0 of PrintJobTask reads this.callback back from this wrapper and calls
                // fail on it.
                this.handler.post(new PrintJobTask(this, code, message, details, 0));
                return;
            default:
                this.handler.post(new f_2(this, code, message, details, 0));
                return;
        }
    }

    @Override
    public final void succeed(Object result) {
        switch (this.mode) {
            case 0:
                this.handler.post(new C.c_2(this, 4, result));
                return;
            default:
                this.handler.post(new G.e_2(this, result, 6, false));
                return;
        }
    }

    @Override
    public final void finish() {
        switch (this.mode) {
            case 0:
                // Mode 0 finishes through PrinterCallbackTask, whose selector 0 calls finish.
                this.handler.post(new PrinterCallbackTask(this.callback, 0));
                return;
            default:
                this.handler.post(new A0.e_2(9, this));
                return;
        }
    }
}
