/*
 * Wraps a Flutter method-channel Result so that each outcome is delivered on the main looper
 * rather than on the calling thread. Every call posts a Runnable to a Handler built on
 * Looper.getMainLooper(), and that Runnable later calls the wrapped result. The mode field changes
 * only the selector given to PrintSuccessNotifier on success. Error goes through PrintJobTask and
 * notImplemented through PrinterCallbackTask.
 */
package app.printing;

import android.os.Handler;
import android.os.Looper;

import app.printing2.PrintSuccessNotifier;

import io.flutter.plugin.common.MethodChannel.Result;

public final class MainThreadCallback implements Result {
    public final int mode;
    public final Handler handler;
    public final Result callback;

    /**
     * Both branches store the same callback and the same main-looper handler; the mode is kept
     * only for the later switches.
     */
    public MainThreadCallback(Result callback, int mode) {
        this.mode = mode;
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
    public final void error(String code, String message, Object details) {
        switch (this.mode) {
            case 0:
                // Selector 0 of PrintJobTask reads this.callback back from this wrapper and calls
                // error on it.
                this.handler.post(new PrintJobTask(this, code, message, details, 0));
                return;
            default:
                this.handler.post(new PrintJobTask(this, code, message, details, 0));
                return;
        }
    }

    @Override
    public final void success(Object result) {
        switch (this.mode) {
            case 0:
                // Mode 0 uses notifier selector 4 and every other mode uses 6, so a mode other
                // than 0 or 1 behaves like 1 here.
                this.handler.post(new PrintSuccessNotifier(this.callback, result, 4));
                return;
            default:
                this.handler.post(new PrintSuccessNotifier(this.callback, result, 6));
                return;
        }
    }

    @Override
    public final void notImplemented() {
        switch (this.mode) {
            case 0:
                // Mode 0 finishes through PrinterCallbackTask, whose selector 0 calls notImplemented.
                this.handler.post(new PrinterCallbackTask(this.callback, 0));
                return;
            default:
                this.handler.post(new PrinterCallbackTask(this.callback, 0));
                return;
        }
    }
}
