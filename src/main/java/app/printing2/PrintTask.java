/*
 * Runs one print job. It resolves the file path, uses PdfRasterizer to turn the file into printer
 * bytes, writes and flushes those bytes to the connection's output stream, and then posts a
 * success map. Every reply, success or failure, is posted to the plugin's main handler rather than
 * sent from the running thread. A SocketException tears the connection down and removes it from
 * the plugin's connections by target, while timeouts and other I/O errors only clear the connected
 * flag. Failures outside the write are sorted by the outer catches into file errors and a general
 * ErrorRunnable.
 */
package app.printing2;

import android.bluetooth.BluetoothSocket;

import support.PdfRasterizer;

import kotlin.text.StringsKt;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.Map;

import errors.ErrorRunnable;
import io.flutter.plugin.common.MethodChannel.Result;
import kotlin.Pair;
import kotlin.collections.MapsKt;

public final class PrintTask implements Runnable {
    public final int feedLines;
    public final int width;
    public final boolean cut;
    public final int threshold;
    public final Result callback;
    public final ConnectionState connection;
    public final String filePath;
    public final EscPosPrinterPlugin printer;

    public PrintTask(
            String filePath, 
            EscPosPrinterPlugin printer, 
            int width, 
            int threshold, 
            int feedLines, 
            boolean cut, 
            ConnectionState connection, 
            Result callback
    ) {
        this.filePath = filePath;
        this.printer = printer;
        this.width = width;
        this.threshold = threshold;
        this.feedLines = feedLines;
        this.cut = cut;
        this.connection = connection;
        this.callback = callback;
    }

    @Override
    public void run() {
        try {
            byte[] fileBytes;
            try {
                File file = filePath.startsWith("file://") ? 
                    new File(StringsKt.removePrefix(filePath, "file://")) : 
                    new File(filePath);
                
                // A missing file is reported before rendering starts, and the connection is left
                // untouched.
                if (!file.exists()) {
                    printer.mainHandler.post(new FileErrorNotifier(callback, filePath, 2));
                    return;
                }
                
                // render runs outside the inner try. Its FileNotFoundException therefore reaches
                // the catch further down, and its other exceptions reach the outer Exception
                // catch, never the socket handlers.
                fileBytes = PdfRasterizer.render(file, width, threshold, feedLines, cut);
                
                try {
                    OutputStream outputStream = connection.outputStream;
                    if (outputStream != null) {
                        outputStream.write(fileBytes);
                    } else {
                        // A null stream is treated like a closed socket, so it goes through the
                        // same teardown as a failed write.
                        throw new SocketException("Socket is closed");
                    }
                    
                    // The stream is read again, and the flush is skipped if the stream is null by
                    // now.
                    OutputStream outputStreamFlush = connection.outputStream;
                    if (outputStreamFlush != null) {
                        outputStreamFlush.flush();
                    }
                    
                    String printJobId = String.valueOf(System.currentTimeMillis());
                    
                    // Every status value is a constant set here. Only printJobId varies, since it
                    // is the current time in milliseconds as a decimal string.
                    Map<String, Object> resultOfData = MapsKt.mapOf(
                        new Pair("code", 0),
                        new Pair("status", MapsKt.mapOf(
                            new Pair("connection", 0),
                            new Pair("online", true),
                            new Pair("coverOpen", false),
                            new Pair("paper", 0),
                            new Pair("drawerOpen", false),
                            new Pair("errorStatus", 0),
                            new Pair("batteryLevel", 0)
                        )),
                        new Pair("printJobId", printJobId)
                    );
                    
                    printer.mainHandler.post(new PrintSuccessNotifier(callback, resultOfData, 2));
                    
                } catch (SocketException socketException) {
                    // The connection is gone: release it and forget it
                    connection.connected = false;
                    // Each close has its own try and ignores failures, so one failing close cannot
                    // stop the other close or the field reset that follows.
                    try {
                        Socket socket = connection.socket;
                        if (socket != null) {
                            socket.close();
                        }
                    } catch (Exception exception) {}
                    
                    try {
                        BluetoothSocket bluetoothSocket = connection.bluetoothSocket;
                        if (bluetoothSocket != null) {
                            bluetoothSocket.close();
                        }
                    } catch (Exception exception) {}
                    
                    connection.outputStream = null;
                    connection.socket = null;
                    connection.bluetoothSocket = null;
                    // Removal uses target, the only field the teardown leaves set.
                    printer.connections.remove(connection.target);
                    
                    printer.mainHandler.post(new DisconnectNotifier(callback, socketException, 3));
                    
                } catch (SocketTimeoutException socketTimeoutException) {
                    // SocketTimeoutException is not a SocketException, so it lands here. Unlike
                    // the case above, the sockets stay open and the entry stays in the plugin's
                    // connections; only the flag is cleared.
                    connection.connected = false;
                    printer.mainHandler.post(new TimeoutNotifier(callback, socketTimeoutException, 3));
                    
                } catch (IOException ioException) {
                    connection.connected = false;
                    // Any other I/O error from the write or flush gets the same flag-only handling
                    // as a timeout.
                    printer.mainHandler.post(new IoErrorNotifier(callback, ioException, 3));
                }
                
            } catch (FileNotFoundException fileNotFoundException) {
                printer.mainHandler.post(new FileErrorNotifier(callback, filePath, 3));
                return;
            }
        } catch (Exception exception) {
            // Catches whatever the inner handlers let through, such as render failures other than
            // FileNotFoundException and runtime exceptions.
            printer.mainHandler.post(new ErrorRunnable(callback, exception, 16));
        }
    }
}
