/*
 * Opens a printer connection for one of two owner kinds and answers a Flutter Result through a
 * Handler instead of returning a value. Mode 0, built with a PrinterPlugin, accepts only
 * "TCP:host[:port]" addresses, stores the socket and its output stream on the plugin and restarts
 * its byte buffer with ESC @. Mode 1, built with an EscPosPrinterPlugin, first removes and closes
 * any earlier entry for the same address, then opens TCP itself, hands "BT:" addresses to the
 * plugin's connectBluetooth and answers other prefixes at once. Outcomes and caught exceptions are
 * posted as runnables rather than thrown.
 */
package app.printing2;

import android.bluetooth.BluetoothSocket;
import android.os.Handler;

import io.flutter.plugin.common.MethodChannel.Result;
import errors.ErrorRunnable;
import app.printer2.PrinterPlugin;
import io.flutter.plugin.common.MethodChannel.MethodCallHandler;
import app.printing.PrinterCallbackTask;

import kotlin.text.StringsKt;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.List;

public final class ConnectTask implements Runnable {

    /**
     * Selects the branch in run; only the constructors set it, to 0 or 1, and the same choice
     * fixes the runtime type of owner.
     */
    public final int mode;

    /**
     * Cast to PrinterPlugin in mode 0 and to EscPosPrinterPlugin otherwise, so it must match the
     * constructor that was used.
     */
    public final MethodCallHandler owner;

    public final String address;

    /**
     * Milliseconds; used as the read timeout in both modes and, in mode 1 only, also as the
     * connect timeout.
     */
    public final int timeout;

    public final Result result;

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                PrinterPlugin connection = (PrinterPlugin) owner;
                try {
                    // Addresses without the "TCP:" prefix are answered with callback code 9, and
                    // nothing is opened.
                    if (!address.startsWith("TCP:")) {
                        ((Handler) connection.key).post(new PrinterCallbackTask(result, 9));
                        return;
                    }
                    // Splits the text after "TCP:" on colons: "TCP:host:9101" gives host "host"
                    // and port 9101, while "TCP:host" or "TCP:host:abc" keeps the default 9100
                    // because toIntOrNull yields null for a missing or non-numeric port.
                    List parts = StringsKt.split(StringsKt.removePrefix(address, "TCP:"), new String[]{":"}, false, 0);
                    String host = (String) parts.get(0);
                    int port = 9100;
                    if (parts.size() > 1) {
                        Integer portValue = StringsKt.toIntOrNull((String) parts.get(1));
                        if (portValue != null) {
                            port = portValue;
                        }
                    }
                    // This constructor connects at once with no connect timeout; setSoTimeout
                    // below bounds only later reads.
                    Socket sock = new Socket(host, port);
                    sock.setSoTimeout(timeout);
                    // The socket, its stream and the connected flag are set only after the connect
                    // succeeded, so a failed connect leaves the earlier values in place.
                    connection.socket = sock;
                    connection.stateLiveData = sock.getOutputStream();
                    connection.connected = true;
                    // The buffer is cleared so that bytes queued before this connect are not sent
                    // to the new printer.
                    ByteArrayOutputStream baos = (ByteArrayOutputStream) connection.host;
                    baos.reset();
                    // ESC @ initializes the printer
                    baos.write(new byte[]{27, 64});
                    ((Handler) connection.key).post(new PrinterCallbackTask(result, 8));
                    break;
                } catch (Exception e) {
                    ((Handler) connection.key).post(new ErrorRunnable(result, e, 11));
                }
                break;
            default:
                EscPosPrinterPlugin plugin = (EscPosPrinterPlugin) owner;
                try {
                    // Because the entry is removed first, the address has no map entry while the
                    // new connect runs, and none afterwards if the connect fails.
                    ConnectionState slot = plugin.connections.remove(address);
                    if (slot != null) {
                        // Each close has its own try, so a failure while closing the stream still
                        // lets the socket and the Bluetooth socket be closed.
                        try {
                            OutputStream out = slot.outputStream;
                            if (out != null) {
                                out.close();
                            }
                        } catch (Exception ex1) {
                        }
                        try {
                            Socket sock = slot.socket;
                            if (sock != null) {
                                sock.close();
                            }
                        } catch (Exception ex2) {
                        }
                        try {
                            BluetoothSocket btSock = slot.bluetoothSocket;
                            if (btSock != null) {
                                btSock.close();
                            }
                        } catch (Exception ex3) {
                        }
                    }
                    // This method stores the new slot in connections only after a TCP connect
                    // succeeds; for Bluetooth, connectBluetooth receives the slot together with
                    // the result.
                    ConnectionState newSlot = new ConnectionState(address);
                    boolean isTcp = address.startsWith("TCP:");
                    Handler handler = plugin.mainHandler;
                    if (isTcp) {
                        List parts = StringsKt.split(StringsKt.removePrefix(address, "TCP:"), new String[]{":"}, false, 0);
                        String host = (String) parts.get(0);
                        int port = 9100;
                        if (parts.size() > 1) {
                            Integer portValue = StringsKt.toIntOrNull((String) parts.get(1));
                            if (portValue != null) {
                                port = portValue;
                            }
                        }
                        Socket socket = new Socket();
                        // Unlike mode 0, the connect is bounded by timeout, so an unreachable host
                        // fails after that many milliseconds and the exception goes to the catch
                        // below.
                        socket.connect(new InetSocketAddress(host, port), timeout);
                        socket.setSoTimeout(timeout);
                        newSlot.socket = socket;
                        newSlot.outputStream = socket.getOutputStream();
                        newSlot.connected = true;
                        plugin.connections.put(address, newSlot);
                        handler.post(new PrinterCallbackTask(result, 17));
                    } else if (address.startsWith("BT:")) {
                        // The "BT:" prefix is stripped before the call, and connectBluetooth is
                        // left to answer result.
                        plugin.connectBluetooth(newSlot, StringsKt.removePrefix(address, "BT:"), timeout, result);
                    } else if (address.startsWith("BLE:")) {
                        // BLE addresses and unknown prefixes each get their own callback code,
                        // with no connect attempt.
                        handler.post(new PrinterCallbackTask(result, 18));
                    } else {
                        handler.post(new PrinterCallbackTask(result, 11));
                    }
                } catch (Exception e3) {
                    // Any exception from closing, parsing or connecting is reported through
                    // ErrorRunnable with code 14.
                    plugin.mainHandler.post(new ErrorRunnable(result, e3, 14));
                }
                break;
        }
    }

    /**
     * Mode 1 constructor; taking the owner first separates it from the mode 0 overload.
     */
    public ConnectTask(EscPosPrinterPlugin owner, String address, int timeout, Result result) {
        this.mode = 1;
        this.owner = owner;
        this.address = address;
        this.timeout = timeout;
        this.result = result;
    }

    /**
     * Mode 0 constructor, which takes the address before the owner.
     */
    public ConnectTask(String address, PrinterPlugin owner, int timeout, Result result) {
        this.mode = 0;
        this.address = address;
        this.owner = owner;
        this.timeout = timeout;
        this.result = result;
    }
}
