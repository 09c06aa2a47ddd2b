/*
 * Filters scan results by Bluetooth address before they go to Flutter. onDeviceFound takes the map
 * from BluetoothDiscoveryManager and uses Set.add on the shared reported set to pass each address
 * only once. A new device is posted to the plug-in's main handler as a DiscoveryNotifier with mode
 * 4.
 */
package app.bluetooth;

import app.printing2.DiscoveryNotifier;
import app.printing2.EscPosPrinterPlugin;

import java.util.Map;
import java.util.Set;

/**
 * Takes the devices a Bluetooth scan finds. An address already reported (a bonded device, or one
 * found before) is skipped; any other is recorded and posted to the discovery stream.
 */
public final class DiscoveredDevicesCallback {

    public final Set<String> reported;

    public final int mode;

    public final EscPosPrinterPlugin plugin;

    public DiscoveredDevicesCallback(Set<String> reported, int mode, EscPosPrinterPlugin plugin) {
        this.reported = reported;
        this.mode = mode;
        this.plugin = plugin;
    }

    public void onDeviceFound(Map<String, Object> device) {
        Object address = device.get("bdAddress");
        // Set.add returns false for an address already in the set, which ends the call. A missing
        // or non-String address counts as "", so only the first such device gets through.
        if (!reported.add(address instanceof String ? (String) address : "")) return;
        plugin.mainHandler.post(new DiscoveryNotifier(plugin, 4, device));
    }
}
