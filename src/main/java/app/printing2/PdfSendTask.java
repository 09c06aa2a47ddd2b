/*
 * Resolves a PDF path, checks that the file exists, rasterizes it with PdfRasterizer using the
 * width, threshold, feed and cut settings, then writes and flushes the bytes on the plugin's
 * stored output stream. The result is answered on the plugin's Handler: success code 4, or a
 * notifier for each kind of failure. A socket failure also closes and clears the stored socket and
 * stream, while timeouts and other I/O errors only clear the connected flag.
 */
package app.printing2;

import android.os.Handler;

import io.flutter.plugin.common.MethodChannel.Result;
import errors.ErrorRunnable;
import app.printer2.PrinterPlugin;
import app.printing.PrinterCallbackTask;
import support.PdfRasterizer;

import kotlin.text.StringsKt;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;

/**
 * Renders the pages of a PDF and writes them straight to the open stream, bypassing the host
 * buffer.
 */
public final class PdfSendTask implements Runnable {

    public final String path;

    public final PrinterPlugin connection;

    public final int width;

    public final int threshold;

    public final int feedLines;

    public final boolean cut;

    public final Result result;

    public PdfSendTask(String path, PrinterPlugin connection, int width, int threshold, int feedLines, boolean cut, Result result) {
        this.path = path;
        this.connection = connection;
        this.width = width;
        this.threshold = threshold;
        this.feedLines = feedLines;
        this.cut = cut;
        this.result = result;
    }

    @Override
    public final void run() {
        File pdfFile;
        try {
            try {
                if (path.startsWith("file://")) {
                    String cleanPath = StringsKt.removePrefix(path, "file://");
                    pdfFile = new File(cleanPath);
                } else {
                    pdfFile = new File(path);
                }
                // A missing file is answered before rendering, so no bytes are sent.
                if (!pdfFile.exists()) {
                    ((Handler) connection.key).post(new FileErrorNotifier(result, path, 0));
                    return;
                }
                byte[] printData = PdfRasterizer.render(pdfFile, width, threshold, feedLines, cut);
                try {
                    OutputStream out = (OutputStream) connection.stateLiveData;
                    if (out != null) {
                        out.write(printData);
                    } else {
                        // With no stream (a disconnect ran first) the job fails as SOCKET_CLOSED.
                        throw new SocketException("Socket is closed");
                    }
                    // The stream field is read again here; if it became null after the write, the
                    // flush is skipped and success is still posted.
                    OutputStream out2 = (OutputStream) connection.stateLiveData;
                    if (out2 != null) {
                        out2.flush();
                    }
                    ((Handler) connection.key).post(new PrinterCallbackTask(result, 4));
                } catch (SocketException e) {
                    // A socket error counts as a lost connection: the socket is closed and both
                    // fields are cleared, so later jobs find no stream.
                    connection.connected = false;
                    Socket socket = (Socket) connection.socket;
                    if (socket != null) {
                        socket.close();
                    }
                    connection.stateLiveData = null;
                    connection.socket = null;
                    ((Handler) connection.key).post(new DisconnectNotifier(result, e, 0));
                } catch (SocketTimeoutException e2) {
                    // SocketTimeoutException is not a SocketException, so it reaches this branch,
                    // which keeps the socket and stream and only clears the flag.
                    connection.connected = false;
                    ((Handler) connection.key).post(new TimeoutNotifier(result, e2, 0));
                } catch (IOException e3) {
                    // Any other I/O failure during the write or flush is reported as IO_ERROR, and
                    // the socket is left open.
                    connection.connected = false;
                    ((Handler) connection.key).post(new IoErrorNotifier(result, e3, 0));
                }
            } catch (FileNotFoundException e4) {
                ((Handler) connection.key).post(new FileErrorNotifier(result, path, 1));
            }
        } catch (Exception e5) {
            ((Handler) connection.key).post(new ErrorRunnable(result, e5, 7));
        }
    }
}
