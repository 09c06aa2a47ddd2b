/*
 * Turns an exception into a Flutter error answer, with the code chosen by the mode's operation.
 * The message is the exception's getMessage, which can be null; details are always null.
 */
package errors;

import io.flutter.plugin.common.MethodChannel.Result;

/**
 * Answers an operation's failure with the exception's message. The mode names the operation, and
 * each kind of operation has its own code: connect (11, 14, 18), send and print (7, 8, 15, 16),
 * disconnect (9), status (13); every other mode is a command.
 */
public final class ErrorRunnable implements Runnable {

    public final int mode;

    public final Result result;

    public final Exception error;

    public ErrorRunnable(Result result, Exception error, int mode) {
        this.mode = mode;
        this.result = result;
        this.error = error;
    }

    @Override
    public final void run() {
        // A mode with no case falls to COMMAND_ERROR. StartDiscoveryTask's mode 17 is one of
        // these.
        switch (mode) {
            case 11:
            case 14:
            case 18:
                result.error("CONNECTION_ERROR", error.getMessage(), null);
                break;
            case 7:
            case 8:
            case 15:
            case 16:
                result.error("PRINT_ERROR", error.getMessage(), null);
                break;
            case 9:
                result.error("DISCONNECT_ERROR", error.getMessage(), null);
                break;
            case 13:
                result.error("STATUS_ERROR", error.getMessage(), null);
                break;
            default:
                result.error("COMMAND_ERROR", error.getMessage(), null);
                break;
        }
    }
}
