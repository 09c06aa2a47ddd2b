/*
 * Answers a discovery request. The port type decides whether Bluetooth, network or both searches
 * run. When Bluetooth needs a permission that is missing, the request is posted to the main
 * handler and run returns. The permission callback then answers, and on a grant it also posts
 * success and moves network discovery to plugin.executor. Otherwise Bluetooth discovery starts,
 * success is posted, and network discovery runs last on this thread.
 */
package app.discovery;

import app.bluetooth.BluetoothDiscoveryManager;
import app.printing.PrinterCallbackTask;
import app.printing2.EscPosPrinterPlugin;
import app.printing2.PermissionCallback;

import errors.ErrorRunnable;

import io.flutter.plugin.common.MethodChannel.Result;

import kotlin.Unit;

/**
 * Starts discovery for a port type: 0 is both kinds, 1 the network and 2 Bluetooth. The call is
 * answered once, with success when discovery has started. Where the Bluetooth permission is
 * missing it is asked for first, and PermissionCallback answers a denial.
 */
public final class StartDiscoveryTask implements Runnable {

    public final int portType;

    public final Result result;

    public final EscPosPrinterPlugin plugin;

    public StartDiscoveryTask(int portType, Result result, EscPosPrinterPlugin plugin) {
        this.portType = portType;
        this.result = result;
        this.plugin = plugin;
    }

    @Override
    public final void run() {
        // Port type 0 turns on both flags, 2 only Bluetooth and 1 only the network. Any other
        // value turns on neither, and the call is just answered with success.
        boolean bluetooth = portType == 0 || portType == BluetoothDiscoveryManager.PORT_TYPE_BLUETOOTH;
        boolean network = portType == 0 || portType == 1;
        try {
            if (bluetooth && !plugin.permissionManager.hasPermissions()) {
                PermissionCallback callback = new PermissionCallback(1, result, plugin);
                // The permission request is posted to the main handler; its callback first passes
                // the outcome to PermissionCallback.
                plugin.mainHandler.post(() -> plugin.permissionManager.requestPermissions(granted -> {
                    callback.invoke(granted);
                    if ((Boolean) granted) {
                        plugin.mainHandler.post(new PrinterCallbackTask(result, 16));
                        // After a grant, network discovery goes to plugin.executor instead of
                        // running in the permission callback.
                        if (network) plugin.executor.execute(plugin::discoverNetworkPrinters);
                    }
                    return Unit.INSTANCE;
                }));
                // Returns at once, so nothing is discovered until the permission callback runs.
                return;
            }
            if (bluetooth) plugin.startBluetoothDiscovery();
            plugin.mainHandler.post(new PrinterCallbackTask(result, 16));
        } catch (Exception e) {
            // Mode 17 matches no case in ErrorRunnable, so the error code is COMMAND_ERROR. The
            // return skips network discovery.
            plugin.mainHandler.post(new ErrorRunnable(result, e, 17));
            return;
        }
        // Runs after success has been posted and outside the try, so an exception here is never
        // turned into an error answer for this call.
        if (network) plugin.discoverNetworkPrinters();
    }
}
