/*
 * Drives the plugin's main "flutter_esc_pos_printer" channel through Host, with connections kept
 * in the plugin's connections map keyed by target string. TCP targets go to loopback server
 * sockets, and Bluetooth targets to Robolectric's shadow adapter and sockets. The tests cover
 * connecting, sending and disconnecting, the error code for each failed step, and permission
 * requests answered through an attached activity. They also cover bonded device lists, discovery
 * events on the discovery channel, and every connection closing when the engine detaches.
 */
package app.printing2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.Host.args;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

import testsupport.Host;

@RunWith(RobolectricTestRunner.class)
public class EscPosPrinterPluginTest {
    private static final String[] BLUETOOTH = {Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN};

    private Application app;
    private BluetoothAdapter adapter;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        // Every test starts with Bluetooth on; tests that need it off disable it themselves.
        adapter.enable();
    }

    private BluetoothDevice device(String address, String name) {
        // A shadow device carrying the given address and name, for bonded lists and discovery
        // broadcasts.
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(address);
        shadowOf(device).setName(name);
        return device;
    }

    @Test
    public void connectsOverTcpAndSendsData() throws Exception {
        Host host = new Host();
        try (ServerSocket printer = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            String target = "TCP:127.0.0.1:" + printer.getLocalPort();
            assertNull(host.call("connect", args("target", target)).code);
            try (Socket socket = printer.accept()) {
                // Without a target the only connection is used.
                Host.Answer sent = host.call("sendData", args("data", new byte[]{27, 64, 'h', 'i', 10}));
                // Success comes back as a map whose code is 0.
                assertEquals(0, ((Map<?, ?>) sent.value).get("code"));
                assertArrayEquals(new byte[]{27, 64, 'h', 'i', 10}, Host.read(socket, 5));
                assertEquals(true, ((Map<?, ?>) host.call("getStatus", args("target", target)).value).get("online"));

                assertNull(host.call("disconnect", args("target", target)).code);
                // Disconnecting closes the socket, so the server side reads end of stream.
                assertEquals(-1, socket.getInputStream().read());
                assertEquals(false, ((Map<?, ?>) host.call("getStatus", args("target", target)).value).get("online"));
            }
        }
    }

    @Test
    public void connectsOverBluetoothAndSendsData() throws Exception {
        shadowOf(app).grantPermissions(BLUETOOTH);
        Host host = new Host();
        assertNull(host.call("connect", args("target", "BT:00:11:22:33:44:55")).code);
        // The connection is stored under the exact target string given to connect.
        ConnectionState connection = host.plugin.connections.get("BT:00:11:22:33:44:55");
        host.call("sendData", args("target", "BT:00:11:22:33:44:55", "data", new byte[]{10, 11}));
        // Robolectric's shadow socket exposes what the plugin wrote as an input stream.
        InputStream sink = shadowOf(connection.bluetoothSocket).getOutputStreamSink();
        assertArrayEquals(new byte[]{10, 11}, new byte[]{(byte) sink.read(), (byte) sink.read()});
    }

    @Test
    public void connectAnswersItsErrors() throws Exception {
        Host host = new Host();
        assertEquals("NOT_IMPLEMENTED", host.call("connect", args("target", "BLE:00:11")).code);
        assertEquals("INVALID_TARGET", host.call("connect", args("target", "USB:1")).code);
        // Nothing listens on the port.
        ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        closed.close();
        assertEquals("CONNECTION_ERROR", host.call("connect", args("target", "TCP:127.0.0.1:" + closed.getLocalPort(), "timeout", 500)).code);
        // Bluetooth without permission and without an activity to ask through.
        assertEquals("PERMISSION_DENIED", host.call("connect", args("target", "BT:00:11:22:33:44:55")).code);
        shadowOf(app).grantPermissions(BLUETOOTH);
        adapter.disable();
        // With permission granted, a disabled adapter answers BT_DISABLED.
        assertEquals("BT_DISABLED", host.call("connect", args("target", "BT:00:11:22:33:44:55")).code);
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        // With Bluetooth unsupported the answer is BT_NOT_AVAILABLE, even though the adapter is
        // also disabled, so support is checked before the enabled state.
        assertEquals("BT_NOT_AVAILABLE", host.call("connect", args("target", "BT:00:11:22:33:44:55")).code);
        // Listing bonded devices without Bluetooth support gives an empty list, not an error.
        assertEquals(List.of(), host.call("getBondedBluetoothDevices", null).value);
        // No failed connect leaves an entry behind.
        assertTrue(host.plugin.connections.isEmpty());
    }

    @Test
    public void bluetoothConnectAsksForPermissionThroughTheActivity() {
        Host host = new Host().withActivity();
        Host.Answer answer = host.start("flutter_esc_pos_printer", "connect", args("target", "BT:00:11:22:33:44:55"));
        // The result can only be delivered once the plugin has stored its pending callback, so the
        // test waits for it.
        Host.await(() -> host.plugin.permissionManager.pendingCallback != null);
        shadowOf(app).grantPermissions(BLUETOOTH);
        // 9876 is the request code the plugin's permission request uses, and grant results of 0
        // mean both permissions were given.
        host.activityBinding.onRequestPermissionsResult(9876, BLUETOOTH, new int[]{0, 0});
        Host.await(() -> answer.done);
        assertNull(answer.code);
        assertTrue(host.plugin.connections.containsKey("BT:00:11:22:33:44:55"));
    }

    @Test
    public void reconnectingReplacesTheConnection() throws Exception {
        Host host = new Host();
        // A backlog of 2 lets the second connection queue while the first is still open.
        try (ServerSocket printer = new ServerSocket(0, 2, InetAddress.getLoopbackAddress())) {
            String target = "TCP:127.0.0.1:" + printer.getLocalPort();
            host.call("connect", args("target", target));
            try (Socket first = printer.accept()) {
                host.call("connect", args("target", target));
                // Reconnecting to the same target closes the earlier socket and keeps a single
                // entry.
                assertEquals(-1, first.getInputStream().read());
                assertEquals(1, host.plugin.connections.size());
            }
        }
    }

    @Test
    public void sendDataAnswersItsErrors() throws Exception {
        Host host = new Host();
        assertEquals("NOT_CONNECTED", host.call("sendData", args("data", new byte[]{1})).code);
        try (ServerSocket printer = new ServerSocket(0, 2, InetAddress.getLoopbackAddress())) {
            String target = "TCP:127.0.0.1:" + printer.getLocalPort();
            host.call("connect", args("target", target));
            // The printer side accepts and closes at once, and the plugin's own output is shut
            // down below, so the connection can no longer write.
            printer.accept().close();
            host.plugin.connections.get(target).socket.shutdownOutput();
            assertEquals("CONNECTION_STALE", host.call("sendData", args("target", target, "data", new byte[]{1})).code);

            host.call("connect", args("target", target));
            Socket peer = printer.accept();
            // The printer resets the link: the next write fails and the connection is dropped, and
            // a job queued behind it fails too.
            peer.setSoLinger(true, 0);
            peer.close();
            Thread.sleep(200);
            CountDownLatch worker = host.holdWorker();
            // A 100 000-byte job makes the write meet the reset, and the job queued behind it must
            // fail the same way.
            Host.Answer failed = host.start("flutter_esc_pos_printer", "sendData", args("target", target, "data", new byte[100_000]));
            Host.Answer queued = host.start("flutter_esc_pos_printer", "sendData", args("target", target, "data", new byte[]{1}));
            worker.countDown();
            Host.await(() -> queued.done);
            assertEquals("SOCKET_CLOSED", failed.code);
            assertEquals("SOCKET_CLOSED", queued.code);
            // The failed connection is removed from the map.
            assertFalse(host.plugin.connections.containsKey(target));
        }
    }

    @Test
    public void listsBondedDevicesWithPermission() {
        shadowOf(adapter).setBondedDevices(Set.of(device("00:11:22:33:44:55", "Printer")));
        shadowOf(app).grantPermissions(BLUETOOTH);
        List<?> devices = (List<?>) new Host().call("getBondedBluetoothDevices", null).value;
        Map<?, ?> printer = (Map<?, ?>) devices.get(0);
        assertEquals("Printer", printer.get("deviceName"));
        assertEquals("BT:00:11:22:33:44:55", printer.get("target"));
        // Bluetooth entries carry portType 2, and their target is the address with a BT: prefix.
        assertEquals(2, printer.get("portType"));
    }

    @Test
    public void bondedDevicesNeedPermission() {
        shadowOf(adapter).setBondedDevices(Set.of(device("00:11:22:33:44:55", "Printer")));
        // Without an activity there is no way to ask, so a missing permission is denied.
        assertEquals("PERMISSION_DENIED", new Host().call("getBondedBluetoothDevices", null).code);

        Host host = new Host().withActivity();
        Host.Answer denied = host.start("flutter_esc_pos_printer", "getBondedBluetoothDevices", null);
        // onRequestPermissionsResult returns true for the plugin's request code, and results of -1
        // mean denied.
        assertTrue(host.activityBinding.onRequestPermissionsResult(9876, BLUETOOTH, new int[]{-1, -1}));
        Host.await(() -> denied.done);
        assertEquals("PERMISSION_DENIED", denied.code);

        Host.Answer granted = host.start("flutter_esc_pos_printer", "getBondedBluetoothDevices", null);
        // Granting before the result arrives lets the listing that follows succeed.
        shadowOf(app).grantPermissions(BLUETOOTH);
        host.activityBinding.onRequestPermissionsResult(9876, BLUETOOTH, new int[]{0, 0});
        Host.await(() -> granted.done);
        assertEquals(1, ((List<?>) granted.value).size());

        // Once the activity is gone, a missing permission is denied at once.
        host.plugin.onDetachedFromActivity();
        shadowOf(app).denyPermissions(BLUETOOTH);
        assertEquals("PERMISSION_DENIED", host.call("getBondedBluetoothDevices", null).code);
    }

    @Test
    public void bluetoothDiscoveryReportsBondedThenFoundDevicesOnce() {
        shadowOf(app).grantPermissions(BLUETOOTH);
        BluetoothDevice bonded = device("00:11:22:33:44:55", "Bonded");
        shadowOf(adapter).setBondedDevices(Set.of(bonded));
        Host host = new Host().listen();
        assertNull(host.call("startDiscovery", args("portType", 2)).code);
        BluetoothDevice found = device("66:77:88:99:AA:BB", "Found");
        // The bonded device and the found one are each broadcast again, as duplicates.
        for (BluetoothDevice device : new BluetoothDevice[]{found, bonded, found}) {
            app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        }
        Host.await(() -> host.events.size() >= 2);
        assertEquals("BT:00:11:22:33:44:55", ((Map<?, ?>) host.events.get(0)).get("target"));
        assertEquals("BT:66:77:88:99:AA:BB", ((Map<?, ?>) host.events.get(1)).get("target"));
        // Three broadcasts yield two events, because devices already reported add nothing.
        assertEquals(2, host.events.size());
        assertNull(host.call("stopDiscovery", null).code);
    }

    @Test
    public void bluetoothDiscoveryWithoutPermissionIsDenied() {
        assertEquals("PERMISSION_DENIED", new Host().listen().call("startDiscovery", args("portType", 2)).code);
    }

    @Test
    public void networkDiscoveryScansTheSetPrefix() throws Exception {
        System.setProperty("escpos.scanPrefix", "127.0.0");
        try (ServerSocket printer = new ServerSocket(9100, 10, InetAddress.getByName("127.0.0.7"))) {
            Host host = new Host().listen();
            assertNull(host.call("startDiscovery", args("portType", 1)).code);
            // Other printers listening on the prefix are found too: wait for the test's own.
            Host.await(() -> host.events.stream().anyMatch(e -> "TCP:127.0.0.7:9100".equals(((Map<?, ?>) e).get("target"))));
            // Every found entry carries portType 1, the type used for TCP targets.
            for (Object found : host.events) assertEquals(1, ((Map<?, ?>) found).get("portType"));

            // Once the listener cancels, nothing more is sent.
            host.messenger.cancel("flutter_esc_pos_printer/discovery", null);
            host.events.clear();
            host.call("startDiscovery", args("portType", 1));
            // Waits until the executor has run an empty task submitted after the second scan, then
            // idles the main looper so any event it posted would have been delivered.
            host.plugin.executor.submit(() -> { }).get();
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(host.events.isEmpty());
        } finally {
            // Cleared in finally so the prefix cannot reach other tests.
            System.clearProperty("escpos.scanPrefix");
        }
    }

    @Test
    public void unknownMethodIsNotImplemented() {
        assertTrue(new Host().call("print", null).notImplemented);
    }

    @Test
    public void detachingFromTheEngineClosesEveryConnection() throws Exception {
        Host host = new Host();
        try (ServerSocket printer = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            host.call("connect", args("target", "TCP:127.0.0.1:" + printer.getLocalPort()));
            try (Socket socket = printer.accept()) {
                host.plugin.onDetachedFromEngine(null);
                // The server end reads end of stream, so detaching closed the socket.
                assertEquals(-1, socket.getInputStream().read());
                assertTrue(host.plugin.connections.isEmpty());
            }
        }
    }
}
