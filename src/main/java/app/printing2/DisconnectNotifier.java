/*
 * Reports a broken socket to Flutter as a "SOCKET_CLOSED" error whose message is a fixed prefix
 * plus the exception's message, with no details object. Every mode value runs identical code, so
 * mode only records which caller posted it.
 */
package app.printing2;

import io.flutter.plugin.common.MethodChannel.Result;

import java.net.SocketException;

public final class DisconnectNotifier implements Runnable {

    public final int mode;

    public final Result result;

    public final SocketException error;

    public DisconnectNotifier(Result result, SocketException error, int mode) {
        this.mode = mode;
        this.result = result;
        this.error = error;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                // String concatenation turns a null exception message into the text "null" instead
                // of failing.
                String msg = "Socket connection broken: " + error.getMessage();
                result.error("SOCKET_CLOSED", msg, null);
                break;
            case 1:
                String msg2 = "Socket connection broken: " + error.getMessage();
                result.error("SOCKET_CLOSED", msg2, null);
                break;
            case 2:
                String msg3 = "Socket connection broken: " + error.getMessage();
                result.error("SOCKET_CLOSED", msg3, null);
                break;
            default:
                String msg4 = "Socket connection broken: " + error.getMessage();
                result.error("SOCKET_CLOSED", msg4, null);
                break;
        }
    }
}
