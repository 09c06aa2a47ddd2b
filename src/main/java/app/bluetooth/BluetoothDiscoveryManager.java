/*
 * Gives Bluetooth devices to the discovery code as maps of the same shape that network printers
 * use. getBondedDevices builds its list at once from the adapter. startScan registers a receiver
 * for found-device broadcasts and starts the adapter's discovery; each device found is turned into
 * a map by deviceMap and passed to a DiscoveredDevicesCallback. At most one scan receiver is
 * registered at a time: startScan stops the previous one first, and stopDiscovery unregisters it
 * and clears scanReceiver.
 */
package app.bluetooth;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;

import app.printing2.PermissionManager;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Lists the bonded Bluetooth devices and runs the adapter's discovery, in the device map shape that
 * discoverNetworkPrinters uses. Bluetooth devices have portType 2 (network is 1).
 */
public final class BluetoothDiscoveryManager {

    public static final int PORT_TYPE_BLUETOOTH = 2;

    public final Context context;

    public final PermissionManager permissionManager;

    public final Handler handler;

    /**
     * Non-null exactly while a scan's receiver is registered; stopDiscovery checks it to know
     * whether there is anything to undo.
     */
    public BroadcastReceiver scanReceiver;

    public BluetoothDiscoveryManager(Context context, PermissionManager permissionManager, Handler handler) {
        this.context = context;
        this.permissionManager = permissionManager;
        this.handler = handler;
    }

    private BluetoothAdapter adapter() {
        Object service = context.getSystemService(Context.BLUETOOTH_SERVICE);
        // A null service fails the instanceof test too, so both a missing service and an
        // unexpected one give a null adapter.
        return service instanceof BluetoothManager ? ((BluetoothManager) service).getAdapter() : null;
    }

    @SuppressLint("MissingPermission")
    public static Map<String, Object> deviceMap(BluetoothDevice device) {
        String address = device.getAddress();
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("deviceName", device.getName() != null ? device.getName() : "");
        map.put("target", "BT:" + address);
        map.put("ipAddress", "");
        map.put("macAddress", address);
        map.put("bdAddress", address);
        map.put("portType", PORT_TYPE_BLUETOOTH);
        return map;
    }

    /** One map per bonded device; an empty list when there is no adapter. */
    @SuppressLint("MissingPermission")
    public List<Map<String, Object>> getBondedDevices() {
        List<Map<String, Object>> devices = new ArrayList<>();
        BluetoothAdapter adapter = adapter();
        // A missing adapter and a null bonded set both give the empty list instead of throwing.
        if (adapter == null || adapter.getBondedDevices() == null) return devices;
        for (BluetoothDevice device : adapter.getBondedDevices()) {
            devices.add(deviceMap(device));
        }
        return devices;
    }

    /** Starts the adapter's discovery and hands each found device to the callback. */
    @SuppressLint("MissingPermission")
    public void startScan(DiscoveredDevicesCallback callback) {
        BluetoothAdapter adapter = adapter();
        // Without an adapter, the method returns with no receiver registered, so the callback is
        // never called.
        if (adapter == null) return;
        // Unregisters any earlier scan's receiver first, so two scans never deliver to the
        // callback together.
        stopDiscovery();
        scanReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                if (device != null) callback.onDeviceFound(deviceMap(device));
            }
        };
        // onReceive runs on the given handler's thread. The receiver is registered before
        // startDiscovery so that no early found broadcast is lost.
        context.registerReceiver(scanReceiver, new IntentFilter(BluetoothDevice.ACTION_FOUND), null, handler);
        adapter.startDiscovery();
    }

    /** Cancels a running scan; does nothing when none runs. */
    @SuppressLint("MissingPermission")
    public void stopDiscovery() {
        if (scanReceiver == null) return;
        BluetoothAdapter adapter = adapter();
        if (adapter != null) adapter.cancelDiscovery();
        // Unregisters and clears the field, so a second call returns at the null check instead of
        // unregistering twice.
        context.unregisterReceiver(scanReceiver);
        scanReceiver = null;
    }
}
