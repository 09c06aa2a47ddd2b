/*
 * Fails a Flutter Result with "IO_ERROR" and a message built from a fixed prefix and the
 * IOException's message. Every mode value takes a branch with identical code.
 */
package app.printing2;

import io.flutter.plugin.common.MethodChannel.Result;

import java.io.IOException;

public final class IoErrorNotifier implements Runnable {

    public final int mode;

    public final Result result;

    public final IOException error;

    public IoErrorNotifier(Result result, IOException error, int mode) {
        this.mode = mode;
        this.result = result;
        this.error = error;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                // A null exception message becomes the text "null", and the details argument is
                // null in every branch.
                String msg = "Data transmission failed: " + error.getMessage();
                result.error("IO_ERROR", msg, null);
                break;
            case 1:
                String msg2 = "Data transmission failed: " + error.getMessage();
                result.error("IO_ERROR", msg2, null);
                break;
            case 2:
                String msg3 = "Data transmission failed: " + error.getMessage();
                result.error("IO_ERROR", msg3, null);
                break;
            default:
                String msg4 = "Data transmission failed: " + error.getMessage();
                result.error("IO_ERROR", msg4, null);
                break;
        }
    }
}
