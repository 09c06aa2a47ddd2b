/*
 * Fails a Flutter Result with "SOCKET_TIMEOUT" and a message made of a fixed prefix and the
 * SocketTimeoutException's message. Every mode runs identical code, so mode only records which
 * caller posted it.
 */
package app.printing2;

import io.flutter.plugin.common.MethodChannel.Result;

import java.net.SocketTimeoutException;

public final class TimeoutNotifier implements Runnable {

    public final int mode;

    public final Result result;

    public final SocketTimeoutException error;

    public TimeoutNotifier(Result result, SocketTimeoutException error, int mode) {
        this.mode = mode;
        this.result = result;
        this.error = error;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                // A null exception message prints as "null", and the details argument is null in
                // every branch.
                String msg = "Send operation timed out: " + error.getMessage();
                result.error("SOCKET_TIMEOUT", msg, null);
                break;
            case 1:
                String msg2 = "Send operation timed out: " + error.getMessage();
                result.error("SOCKET_TIMEOUT", msg2, null);
                break;
            case 2:
                String msg3 = "Send operation timed out: " + error.getMessage();
                result.error("SOCKET_TIMEOUT", msg3, null);
                break;
            default:
                String msg4 = "Send operation timed out: " + error.getMessage();
                result.error("SOCKET_TIMEOUT", msg4, null);
                break;
        }
    }
}
