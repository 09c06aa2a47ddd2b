/*
 * Runs one plugin operation per mode against a PrinterPlugin's shared state: its output stream,
 * socket, connected flag, byte buffer and Handler. Modes 0, 1, 4, 6 and the default only post a
 * fixed callback code. Mode 2 closes the connection, mode 3 sends the buffered job and mode 5
 * reports a status map. Results are posted to the plugin's Handler, and any exception becomes an
 * ErrorRunnable with a code for that mode.
 */
package app.printing2;

import android.os.Handler;

import io.flutter.plugin.common.MethodChannel.Result;
import errors.ErrorRunnable;
import app.printer2.PrinterPlugin;
import app.printing.PrinterCallbackTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.Map;

import kotlin.Pair;
import kotlin.collections.MapsKt;

public final class PrinterWriteTask implements Runnable {

    /**
     * Chooses the operation in run; values 0 to 6 each have their own branch, and any other value
     * takes the default.
     */
    public final int mode;

    public final PrinterPlugin connection;

    public final Result result;

    public PrinterWriteTask(PrinterPlugin connection, Result result, int mode) {
        this.mode = mode;
        this.connection = connection;
        this.result = result;
    }

    @Override
    public final void run() {
        // Copied to locals so that every branch reads the same instances.
        PrinterPlugin conn = this.connection;
        Result result = this.result;
        switch (this.mode) {
            case 0:
                try {
                    ((Handler) conn.key).post(new PrinterCallbackTask(result, 10));
                } catch (Exception e) {
                    ((Handler) conn.key).post(new ErrorRunnable(result, e, 12));
                }
                break;
            case 1:
                try {
                    ((Handler) conn.key).post(new PrinterCallbackTask(result, 1));
                } catch (Exception e2) {
                    ((Handler) conn.key).post(new ErrorRunnable(result, e2, 4));
                }
                break;
            case 2:
                try {
                    // The stream is closed before the socket; if either close fails, the clearing
                    // below is skipped, the catch reports code 9 and the fields keep their values.
                    OutputStream out = (OutputStream) conn.stateLiveData;
                    if (out != null) {
                        out.close();
                    }
                    Socket socket = (Socket) conn.socket;
                    if (socket != null) {
                        socket.close();
                    }
                    // The fields are cleared and the buffer emptied, so a later send finds no
                    // stream and queued bytes are dropped; unlike connect, no ESC @ is written
                    // back.
                    conn.stateLiveData = null;
                    conn.socket = null;
                    conn.connected = false;
                    ((ByteArrayOutputStream) conn.host).reset();
                    ((Handler) conn.key).post(new PrinterCallbackTask(result, 6));
                } catch (Exception e3) {
                    ((Handler) conn.key).post(new ErrorRunnable(result, e3, 9));
                }
                break;
            case 3:
                try {
                    // The job is whatever earlier calls left in the plugin's buffer; it stays
                    // intact on failure because each failure branch returns before the reset
                    // below.
                    ByteArrayOutputStream baos = (ByteArrayOutputStream) conn.host;
                    Handler handler = (Handler) conn.key;
                    try {
                        // The whole buffered job goes out in one write. With no stream (a
                        // disconnect ran first) the job fails as SOCKET_CLOSED.
                        byte[] bytes = baos.toByteArray();
                        try {
                            OutputStream out2 = (OutputStream) conn.stateLiveData;
                            if (out2 != null) {
                                out2.write(bytes);
                            } else {
                                throw new SocketException("Socket is closed");
                            }
                            // The field is read again before flushing, and a null value at that
                            // point skips the flush.
                            OutputStream out3 = (OutputStream) conn.stateLiveData;
                            if (out3 != null) {
                                out3.flush();
                            }
                        } catch (SocketException e4) {
                            // A socket error counts as a lost connection: the socket is closed and
                            // the stream and socket fields are cleared, while the buffered job is
                            // kept.
                            conn.connected = false;
                            Socket socket2 = (Socket) conn.socket;
                            if (socket2 != null) {
                                socket2.close();
                            }
                            conn.stateLiveData = null;
                            conn.socket = null;
                            handler.post(new DisconnectNotifier(result, e4, 1));
                            return;
                        } catch (SocketTimeoutException timeoutException) {
                            // A timeout keeps the socket and stream and only clears the connected
                            // flag.
                            conn.connected = false;
                            handler.post(new TimeoutNotifier(result, timeoutException, 1));
                            return;
                        } catch (IOException e5) {
                            // Any other I/O failure during the write or flush is reported as
                            // IO_ERROR, and the connection objects are left in place.
                            conn.connected = false;
                            handler.post(new IoErrorNotifier(result, e5, 1));
                            return;
                        }
                        // Reached only after a successful write and flush, so a job that was sent
                        // is not sent again.
                        ByteArrayOutputStream resetBaos = (ByteArrayOutputStream) conn.host;
                        try {
                            resetBaos.reset();
                            // ESC @ re-initializes the printer for the next job
                            resetBaos.write(new byte[]{27, 64});
                            handler.post(new PrinterCallbackTask(result, 5));
                        } catch (SocketException e6) {
                            conn.connected = false;
                            Socket socket3 = (Socket) conn.socket;
                            if (socket3 != null) {
                                socket3.close();
                            }
                            conn.stateLiveData = null;
                            conn.socket = null;
                            handler.post(new DisconnectNotifier(result, e6, 1));
                        } catch (SocketTimeoutException e7) {
                            conn.connected = false;
                            handler.post(new TimeoutNotifier(result, e7, 1));
                        } catch (IOException e8) {
                            conn.connected = false;
                            handler.post(new IoErrorNotifier(result, e8, 1));
                        }
                    } catch (Exception e9) {
                        // Errors from reading the buffer or from posting are reported with code 8,
                        // the same code the outer catch uses.
                        handler.post(new ErrorRunnable(result, e9, 8));
                    }
                } catch (Exception e10) {
                    ((Handler) conn.key).post(new ErrorRunnable(result, e10, 8));
                }
                break;
            case 4:
                try {
                    ((Handler) conn.key).post(new PrinterCallbackTask(result, 2));
                } catch (Exception e11) {
                    ((Handler) conn.key).post(new ErrorRunnable(result, e11, 5));
                }
                break;
            case 5:
                try {
                    Pair[] entries = new Pair[7];
                    // "connection" is 0 when connected and 1 otherwise; for example, a
                    // disconnected plugin reports connection 1 and online false.
                    entries[0] = new Pair("connection", !conn.connected ? 1 : 0);
                    entries[1] = new Pair("online", conn.connected);
                    // The remaining entries are fixed values; nothing is read from the printer.
                    entries[2] = new Pair("coverOpen", false);
                    entries[3] = new Pair("paper", 0);
                    entries[4] = new Pair("drawerOpen", false);
                    entries[5] = new Pair("errorStatus", 0);
                    entries[6] = new Pair("batteryLevel", 0);
                    // The entries are copied into the map in the order listed above.
                    Map statusMap = MapsKt.mapOf(entries);
                    ((Handler) conn.key).post(new PrintSuccessNotifier(result, statusMap, 0));
                } catch (Exception e12) {
                    ((Handler) conn.key).post(new ErrorRunnable(result, e12, 13));
                }
                break;
            case 6:
                try {
                    ((Handler) conn.key).post(new PrinterCallbackTask(result, 7));
                } catch (Exception e13) {
                    ((Handler) conn.key).post(new ErrorRunnable(result, e13, 10));
                }
                break;
            default:
                try {
                    ((Handler) conn.key).post(new PrinterCallbackTask(result, 3));
                } catch (Exception e14) {
                    ((Handler) conn.key).post(new ErrorRunnable(result, e14, 6));
                }
                break;
        }
    }
}
