/*
 * Bridges Flutter calls to ESC/POS printers reached over Bluetooth RFCOMM or raw TCP sockets. On
 * engine attach it builds the permission and discovery helpers, handles the main method channel
 * here, hands a second method channel to PrinterPlugin, and registers two event channels, of which
 * only the discovery stream keeps a sink. onMethodCall reads and defaults the arguments, resolves
 * a ConnectionState from the shared connections map through findConnection, and queues blocking
 * work on the single-thread executor. connectBluetooth and the discovery helpers report back by
 * posting to mainHandler. onDetachedFromEngine closes every stored connection and shuts the
 * executor down, so the plugin must not be used after detach.
 */
package app.printing2;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.bluetooth.BluetoothDiscoveryManager;
import app.bluetooth.DiscoveredDevicesCallback;
import app.disconnect.DisconnectTask;
import app.discovery.StartDiscoveryTask;
import app.printer2.PrinterPlugin;
import errors.ErrorRunnable;
import app.printing.PrinterCallbackTask;
import app.printing.PrintJobTask;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.EventChannel.StreamHandler;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.text.StringsKt;

/**
 * Main plugin class.  Wires together the four Flutter channels:
 *
 *  flutter_esc_pos_printer          – high-level ESC/POS commands & connection management
 *  flutter_esc_pos_printer/epson    – Epson channel, handled by PrinterPlugin
 *  flutter_esc_pos_printer/discovery – EventChannel for printer/device discovery
 *  flutter_esc_pos_printer/status   – EventChannel for printer status events
 *
 * Blocking work runs on [executor]; results are posted to [mainHandler].
 */
public final class EscPosPrinterPlugin
        implements FlutterPlugin, MethodChannel.MethodCallHandler, ActivityAware {

    /**
     * Both method channels are assigned only in onAttachedToEngine and are dereferenced in
     * onDetachedFromEngine, so they stay null until attach.
     */
    public MethodChannel   channel;
    public MethodChannel epsonChannel;
    public Context                   context;
    /**
     * Set by the discovery stream's onListen and cleared by its onCancel; posted runnables copy it
     * to a local and check for null, because the stream may be cancelled between posting and
     * running.
     */
    public EventChannel.EventSink    eventSink;
    public PermissionManager         permissionManager;
    public BluetoothDiscoveryManager bluetoothDiscoveryManager;
    /**
     * One worker thread, so every task queued here, including those from PrinterPlugin, runs one
     * at a time in submission order; a long task such as a subnet scan holds up every later
     * connect or print.
     */
    public final ExecutorService executor    = Executors.newSingleThreadExecutor();
    /**
     * Runnables posted here run on the main looper, where the Flutter result and sink calls are
     * made.
     */
    public final Handler         mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Active connections keyed by target string.  Supports multi-printer setups.
     */
    public final ConcurrentHashMap<String, ConnectionState> connections = new ConcurrentHashMap<>();

    /**
     * Fields that need a Context or a binding are set in onAttachedToEngine, not here.
     */
    public EscPosPrinterPlugin() {
    }

    // -----------------------------------------------------------------------
    // Engine lifecycle
    // -----------------------------------------------------------------------

    @Override
    public void onAttachedToEngine(@NonNull FlutterPluginBinding binding) {
        // The application context is used because it outlives any activity the plugin later
        // attaches to.
        this.context           = binding.getApplicationContext();
        this.permissionManager = new PermissionManager(context);
        // The discovery manager shares the permission manager and the main-thread handler with
        // this plugin.
        this.bluetoothDiscoveryManager = new BluetoothDiscoveryManager(context, permissionManager, mainHandler);

        // High-level channel — handled inline in onMethodCall().
        channel = new MethodChannel(binding.getBinaryMessenger(), "flutter_esc_pos_printer");
        channel.setMethodCallHandler(this);

        // Epson channel — delegated to PrinterPlugin.
        epsonChannel = new MethodChannel(
                binding.getBinaryMessenger(),
                "flutter_esc_pos_printer/epson"
        );
        // PrinterPlugin receives the same executor and handler, so its blocking work queues behind
        // this plugin's tasks on the one worker thread.
        epsonChannel.setMethodCallHandler(new PrinterPlugin(context, executor, mainHandler));

        // Discovery EventChannel (Bluetooth + Network).
        new EventChannel(binding.getBinaryMessenger(), "flutter_esc_pos_printer/discovery")
                .setStreamHandler(new StreamHandler() {
                    @Override
                    public void onListen(Object arguments, EventChannel.EventSink events) {
                        // Only the latest listener is kept; events posted before any listener
                        // exists are dropped by the null check at the posting site.
                        eventSink = events;
                    }

                    @Override
                    public void onCancel(Object arguments) {
                        eventSink = null;
                    }
                });

        // Status EventChannel.
        new EventChannel(binding.getBinaryMessenger(), "flutter_esc_pos_printer/status")
                .setStreamHandler(new StreamHandler() {
                    @Override
                    public void onListen(Object arguments, EventChannel.EventSink events) {
                    }

                    @Override
                    public void onCancel(Object arguments) {
                    }
                });
    }

    @Override
    public void onDetachedFromEngine(@NonNull FlutterPluginBinding binding) {
        // Close all open connections.
        for (ConnectionState cs : connections.values()) {
            // closeConnection swallows every close error, so one broken connection cannot stop the
            // loop from closing the rest.
            closeConnection(cs);
        }
        connections.clear();
        channel.setMethodCallHandler(null);
        epsonChannel.setMethodCallHandler(null);
        bluetoothDiscoveryManager.stopDiscovery();
        // shutdown() refuses new tasks but still lets already queued tasks run, so work submitted
        // before detach can finish after it.
        executor.shutdown();
    }

    /** Closes the connection's stream and sockets; DisconnectTask closes one connection with it. */
    public static void closeConnection(ConnectionState cs) {
        // Each close sits in its own try so a failure on the stream still lets the sockets close.
        // The connected flag and the connections map are left untouched; onDetachedFromEngine
        // clears the map itself.
        try {
            if (cs.outputStream != null) cs.outputStream.close();
        } catch (Exception ignored) {
        }
        try {
            if (cs.socket != null) cs.socket.close();
        } catch (Exception ignored) {
        }
        try {
            if (cs.bluetoothSocket != null) cs.bluetoothSocket.close();
        } catch (Exception ignored) {
        }
    }

    // -----------------------------------------------------------------------
    // ActivityAware (the activity is needed for runtime permission requests)
    // -----------------------------------------------------------------------

    @Override
    public void onAttachedToActivity(@NonNull ActivityPluginBinding binding) {
        // The activity is needed to show runtime permission prompts, and the manager is registered
        // so it receives their results.
        permissionManager.activity = binding.getActivity();
        binding.addRequestPermissionsResultListener(permissionManager);
    }

    @Override
    public void onDetachedFromActivityForConfigChanges() {
        // Cleared so the manager holds no activity that is being recreated during a configuration
        // change.
        permissionManager.activity = null;
    }

    @Override
    public void onReattachedToActivityForConfigChanges(@NonNull ActivityPluginBinding binding) {
        permissionManager.activity = binding.getActivity();
        // The recreated activity comes with a new binding, so the permission listener is
        // registered on it again.
        binding.addRequestPermissionsResultListener(permissionManager);
    }

    @Override
    public void onDetachedFromActivity() {
        permissionManager.activity = null;
    }

    // -----------------------------------------------------------------------
    // High-level method call dispatch
    // -----------------------------------------------------------------------

    @Override
    public void onMethodCall(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {
        // A null method name maps to the empty string, which falls through to notImplemented.
        switch (call.method != null ? call.method : "") {

            // ------------------------------------------------------------------
            // Discovery
            // ------------------------------------------------------------------

            case "startDiscovery":
                // A missing portType defaults to 0; the task receives this plugin, so it can reach
                // its discovery helpers.
                int startDiscoveryType = call.<Integer>argument("portType") != null ? (Integer) call.argument("portType") : 0;
                Integer startDiscoveryTimeout = call.argument("timeout");
                executor.execute(new StartDiscoveryTask(startDiscoveryType, result, this));
                return;

            case "stopDiscovery":
                // Runs synchronously on the calling thread and answers success right away.
                bluetoothDiscoveryManager.stopDiscovery();
                result.success(null);
                return;

            case "getBondedBluetoothDevices":
                // Without permissions the result is handed to PermissionCallback along with this
                // plugin, and this branch returns without answering it.
                if (!permissionManager.hasPermissions()) {
                    permissionManager.requestPermissions(new PermissionCallback(
                            0,
                            result,
                            this
                    ));
                    return;
                }
                try {
                    // Unlike connect, this runs on the calling thread; any exception becomes a
                    // BT_ERROR carrying its message.
                    List<Map<String, Object>> bondedDevices = bluetoothDiscoveryManager.getBondedDevices();
                    result.success(bondedDevices);
                } catch (Exception e) {
                    result.error("BT_ERROR", e.getMessage(), null);
                }
                return;

            // ------------------------------------------------------------------
            // Connection management
            // ------------------------------------------------------------------

            case "connect":
                // A missing target becomes the empty string rather than null, and a missing
                // timeout defaults to 10000 ms.
                String connectTarget = call.<String>argument("target") != null ? (String) call.argument("target") : "";
                int connectTimeout = call.<Integer>argument("timeout") != null ? (Integer) call.argument("timeout") : 10000;
                executor.execute(new ConnectTask(this, connectTarget, connectTimeout, result));
                return;

            case "disconnect":
                // The target may be null here; it is passed to DisconnectTask as is.
                String disconnectTarget = (String) call.argument("target");
                executor.execute(new DisconnectTask(disconnectTarget, this, result, 7));
                return;

            // ------------------------------------------------------------------
            // Raw byte stream
            // ------------------------------------------------------------------

            case "sendData":
                String sendTarget = (String) call.argument("target");
                // Null data becomes an empty array, so the job is still queued.
                byte[] data = call.<byte[]>argument("data");
                if (data == null) data = new byte[0];
                Integer sendTimeout = call.argument("timeout");

                // With a null or empty target and exactly one stored connection, that connection
                // is used; with two or more, this yields null and NOT_CONNECTED is returned.
                ConnectionState dataConn = findConnection(sendTarget);

                if (dataConn == null) {
                    result.error(
                            "NOT_CONNECTED",
                            "No active connection for target '" + (sendTarget != null ? sendTarget : "(none)") + "'",
                            null
                    );
                    return;
                }

                // The liveness check runs before queuing, on the calling thread. A stale
                // connection is marked not connected, which makes getStatus report it offline, but
                // its entry stays in the map.
                if (!isConnectionAlive(dataConn)) {
                    dataConn.connected = false;
                    result.error("CONNECTION_STALE", "Socket connection is stale or closed", null);
                    return;
                }
                executor.execute(new PrintJobTask(dataConn, data, this, result, 6));
                return;

            // ------------------------------------------------------------------
            // PDF printing (high-level)
            // ------------------------------------------------------------------

            case "printFromPdfUrl":
                String pdfTarget = (String) call.argument("target");
                // A missing url defaults to the empty string, feedLines to 3 and cut to true.
                String pdfUrl = call.<String>argument("url") != null ? (String) call.argument("url") : "";
                Integer pdfWidth = call.argument("width");
                Integer pdfThreshold = call.argument("threshold");
                int pdfFeed = call.<Integer>argument("feedLines") != null ? (Integer) call.argument("feedLines") : 3;
                boolean pdfCut = call.<Boolean>argument("cut") != null ? (Boolean) call.argument("cut") : true;

                // Same lookup and staleness rules as sendData.
                ConnectionState pdfConn = findConnection(pdfTarget);

                if (pdfConn == null) {
                    result.error(
                            "NOT_CONNECTED",
                            "No active connection for target '" + (pdfTarget != null ? pdfTarget : "(none)") + "'",
                            null
                    );
                    return;
                }
                if (!isConnectionAlive(pdfConn)) {
                    pdfConn.connected = false;
                    result.error("CONNECTION_STALE", "Socket connection is stale or closed", null);
                    return;
                }

                // Missing width and threshold default to 576 and 128 before PrintTask is built.
                int finalWidth = (pdfWidth != null) ? pdfWidth : 576;
                int finalThreshold = (pdfThreshold != null) ? pdfThreshold : 128;
                executor.execute(new PrintTask(pdfUrl, this, finalWidth, finalThreshold, pdfFeed, pdfCut, pdfConn, result));
                return;

            // ------------------------------------------------------------------
            // Status
            // ------------------------------------------------------------------

            case "getStatus":
                String statusTarget = (String) call.argument("target");
                ConnectionState statusConn = findConnection(statusTarget);
                // If no active connection, report all flags as false/unknown.
                boolean online = statusConn != null && statusConn.connected;
                // The connection field is the inverse of online: with no stored connection it is 1
                // and online is false, and with a connected one it is 0. Every other field is a
                // fixed constant.
                Map<String, Object> status = MapsKt.mapOf(
                        new Pair<String, Object>("connection", !online ? 1 : 0),
                        new Pair<String, Object>("online", online),
                        new Pair<String, Object>("coverOpen", false),
                        new Pair<String, Object>("paper", 0),
                        new Pair<String, Object>("drawerOpen", false),
                        new Pair<String, Object>("errorStatus", 0),
                        new Pair<String, Object>("batteryLevel", 0)
                );
                result.success(status);
                return;

            default:
                // Any method name not matched above is answered as not implemented.
                result.notImplemented();
        }
    }

    // -----------------------------------------------------------------------
    // Connection helpers
    // -----------------------------------------------------------------------

    /**
     * Opens an RFCOMM (serial port profile) connection to the Bluetooth device at
     * {@code address} and registers {@code connection} under its target.
     * Requests the Bluetooth permission first if it is missing.
     */
    @SuppressLint("MissingPermission")
    public void connectBluetooth(ConnectionState connection, String address, int timeout, MethodChannel.Result result) {
        // Without permissions, PrintRequestCallback keeps the connection, address, timeout and
        // result, and this call returns without posting anything.
        if (!permissionManager.hasPermissions()) {
            permissionManager.requestPermissions(new PrintRequestCallback(this, connection, address, timeout, result));
            return;
        }
        try {
            // Any other service type leaves the adapter null.
            Object service = context.getSystemService(Context.BLUETOOTH_SERVICE);
            BluetoothManager manager = service instanceof BluetoothManager ? (BluetoothManager) service : null;
            BluetoothAdapter adapter = manager != null ? manager.getAdapter() : null;
            if (adapter == null) {
                // Past the permission check, each path posts one runnable carrying result to the
                // main thread, whether it succeeds or fails.
                mainHandler.post(new PrinterCallbackTask(result, 13));
                return;
            }
            if (!adapter.isEnabled()) {
                mainHandler.post(new PrinterCallbackTask(result, 14));
                return;
            }
            // getRemoteDevice throws IllegalArgumentException for a malformed address, which ends
            // in the generic catch below.
            BluetoothSocket bluetoothSocket = adapter.getRemoteDevice(address)
                    .createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
            // connect() blocks until the link is up or fails, so this method must run off the main
            // thread. A socket that fails to connect is closed.
            try {
                bluetoothSocket.connect();
            } catch (Exception e) {
                bluetoothSocket.close();
                throw e;
            }
            // The state is filled in and stored only after connect() succeeds, so a failed attempt
            // leaves the map unchanged. put replaces any entry already stored under the same
            // target.
            connection.bluetoothSocket = bluetoothSocket;
            connection.outputStream = bluetoothSocket.getOutputStream();
            connection.connected = true;
            connections.put(connection.target, connection);
            mainHandler.post(new PrinterCallbackTask(result, 15));
        } catch (SecurityException e) {
            // SecurityException is reported through DiscoveryNotifier, apart from the other
            // failures.
            mainHandler.post(new DiscoveryNotifier(result, 1, e));
        } catch (Exception e) {
            mainHandler.post(new ErrorRunnable(result, e, 18));
        }
    }

    /**
     * Resolve the correct {@link ConnectionState} for a given target.
     * <ul>
     *   <li>If {@code target} is non-null and non-empty: return the exact match
     *       from the map, or {@code null} if not found.</li>
     *   <li>If {@code target} is {@code null} or empty (callers that omit it):
     *       fall back to the single active connection if exactly one exists.
     *       Returns {@code null} when zero or more than one connection is active.</li>
     * </ul>
     */
    @Nullable
    public ConnectionState findConnection(@Nullable String target) {
        if (target != null && !target.isEmpty()) {
            return connections.get(target);
        }
        // Single-connection fallback.
        if (connections.size() == 1) {
            Log.w("EscPosPrinter", "method call without 'target' arg — falling back to the single active connection");
            // Reached only when size is exactly 1; with zero or two or more entries the method
            // returns null.
            return CollectionsKt.single(connections.values());
        }
        return null;
    }

    // -----------------------------------------------------------------------
    // Bluetooth discovery helpers
    // -----------------------------------------------------------------------

    /**
     * Starts Bluetooth discovery using two complementary sources:
     *
     * <ol>
     *   <li><b>Bonded (already-paired) devices</b> — queried first and reported
     *       immediately.</li>
     *   <li><b>Classic Bluetooth discovery</b> — finds nearby devices; the addresses
     *       of the bonded devices are handed to the discovery callback.</li>
     * </ol>
     */
    @SuppressLint("MissingPermission")
    public void startBluetoothDiscovery() {
        // Insertion-ordered and free of duplicates; it collects the non-empty addresses of bonded
        // devices for the scan callback.
        Set set = new LinkedHashSet();

        // --- 1. Bonded / already-paired devices ----------------------------
        for (Map map : this.bluetoothDiscoveryManager.getBondedDevices()) {
            // A missing or non-string bdAddress becomes the empty string and is left out of the
            // set.
            Object objB = map.get("bdAddress");

            String addr = objB instanceof String ? (String) objB : null;
            if (addr == null) addr = "";

            if (addr.length() > 0) set.add(addr);

            // Emit each bonded device to Flutter immediately so they show up
            // without waiting for any radio scan to finish.
            mainHandler.post(() -> {
                EventChannel.EventSink s = eventSink;
                if (s != null) s.success(map);
            });
        }

        // The scan starts only after every bonded device has been queued for emission; the
        // callback receives the collected set, the value 1 and this plugin.
        this.bluetoothDiscoveryManager.startScan(new DiscoveredDevicesCallback(set, 1, this));
    }

    // -----------------------------------------------------------------------
    // Network discovery helpers
    // -----------------------------------------------------------------------

    /**
     * Scans the local /24 subnet for hosts with port 9100 open.
     * Each host found is reported as a network printer.
     */
    public void discoverNetworkPrinters() {
        String baseIp = null;
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            // The label lets the inner loop stop both loops once an address is found.
            outer:
            while (interfaces.hasMoreElements()) {
                NetworkInterface intf = interfaces.nextElement();
                Enumeration<InetAddress> addrs = intf.getInetAddresses();
                while (addrs.hasMoreElements()) {
                    InetAddress addr = addrs.nextElement();
                    if (!addr.isLoopbackAddress() && addr instanceof Inet4Address) {
                        String hostAddress = addr.getHostAddress();
                        baseIp = StringsKt.substringBeforeLast(hostAddress, ".", hostAddress);
                        break outer;
                    }
                }
            }
        } catch (Exception ignored) {
        }

        // The setting escpos.scanPrefix, when given, names the /24 prefix to scan instead.
        baseIp = System.getProperty("escpos.scanPrefix", baseIp);
        // If neither detection nor the property gave a prefix, 192.168.1 is scanned.
        if (baseIp == null) baseIp = "192.168.1";

        // Probes hosts .1 to .254 one after another with a 100 ms connect timeout each, so a
        // subnet with no responders takes up to 254 × 100 ms = 25.4 s of the executor thread.
        for (int i = 1; i < 255; i++) {
            String host = baseIp + "." + i;
            try {
                Socket socket = new Socket();
                socket.connect(new InetSocketAddress(host, 9100), 100);
                // A successful connect is the only test made; the socket is closed at once and
                // nothing is sent.
                socket.close();

                // The target string uses the form "TCP:host:9100", and portType is 1 for these
                // entries.
                Map<String, Object> device = MapsKt.mapOf(
                        new Pair<String, Object>("deviceName", "Network Printer"),
                        new Pair<String, Object>("target", "TCP:" + host + ":9100"),
                        new Pair<String, Object>("ipAddress", host),
                        new Pair<String, Object>("macAddress", ""),
                        new Pair<String, Object>("bdAddress", ""),
                        new Pair<String, Object>("portType", 1)
                );

                // Each responding host is posted to the main thread as soon as it answers, so
                // results arrive during the scan rather than at its end.
                mainHandler.post(new DiscoveryNotifier(this, 2, device));
            } catch (Exception ignored) {
            }
        }
    }

    // -----------------------------------------------------------------------
    // Connection status check
    // -----------------------------------------------------------------------

    /**
     * Returns true if the connection state indicates an active connection
     * with open sockets and an output stream.
     */
    public static boolean isConnectionAlive(ConnectionState cs) {
        // A cleared connected flag wins over any socket state.
        if (!cs.connected) return false;

        try {
            // These checks read only the local socket state, so a peer that vanished without
            // closing still passes.
            if (cs.socket != null) {
                if (cs.socket.isClosed() ||
                        !cs.socket.isConnected() ||
                        cs.socket.isInputShutdown() ||
                        cs.socket.isOutputShutdown()) {
                    return false;
                }
            }

            if (cs.bluetoothSocket != null) {
                // For Bluetooth, only isConnected is consulted.
                if (!cs.bluetoothSocket.isConnected()) {
                    return false;
                }
            }

            // When both sockets are null the result rests on the output stream alone.
            return cs.outputStream != null;

        } catch (Exception e) {
            // Any exception raised by the checks counts as not alive.
            return false;
        }
    }

}
