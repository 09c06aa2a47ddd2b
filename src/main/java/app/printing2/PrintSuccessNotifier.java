/*
 * Completes a Flutter Result successfully with the stored data; every mode value runs the same
 * call, so mode only identifies which caller posted it.
 */
package app.printing2;

import io.flutter.plugin.common.MethodChannel.Result;

public final class PrintSuccessNotifier implements Runnable {

    public final int mode;

    public final Result result;

    /**
     * Passed to success unchanged, for example the status map built by PrinterWriteTask.
     */
    public final Object data;

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                result.success(data);
                return;
            case 1:
                result.success(data);
                return;
            default:
                result.success(data);
                return;
        }
    }

    public PrintSuccessNotifier(Result result, Object data, int mode) {
        this.mode = mode;
        this.result = result;
        this.data = data;
    }
}
