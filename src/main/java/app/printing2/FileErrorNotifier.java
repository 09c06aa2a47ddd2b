/*
 * Fails a Flutter Result with "FILE_NOT_FOUND" and a message naming the PDF path. Every mode runs
 * identical code; callers pass different modes for the existence check and for a
 * FileNotFoundException.
 */
package app.printing2;

import io.flutter.plugin.common.MethodChannel.Result;

public final class FileErrorNotifier implements Runnable {

    public final int mode;

    public final Result result;

    public final String path;

    public FileErrorNotifier(Result result, String path, int mode) {
        this.mode = mode;
        this.result = result;
        this.path = path;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                String msg = "PDF file not found: ".concat(path);
                result.error("FILE_NOT_FOUND", msg, null);
                break;
            case 1:
                String msg2 = "PDF file not found: ".concat(path);
                result.error("FILE_NOT_FOUND", msg2, null);
                break;
            case 2:
                String msg3 = "PDF file not found: ".concat(path);
                result.error("FILE_NOT_FOUND", msg3, null);
                break;
            default:
                String msg4 = "PDF file not found: ".concat(path);
                result.error("FILE_NOT_FOUND", msg4, null);
                break;
        }
    }
}
