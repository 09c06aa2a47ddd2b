/*
 * Turns the boolean outcome of a permission request into a reply to a Flutter method call. In mode
 * 0 the call is answered directly: a grant returns the bonded devices from the plugin's discovery
 * manager, and a denial returns a PERMISSION_DENIED error with the permission manager's message.
 * Any other mode hands the work to the plugin, which starts discovery on a grant or posts a
 * DiscoveryNotifier on a denial.
 */
package app.printing2;

import app.bluetooth.BluetoothDiscoveryManager;

import io.flutter.plugin.common.MethodChannel.Result;

import kotlin.jvm.functions.Function1;

import kotlin.jvm.internal.Intrinsics;

import kotlin.Unit;

/**
 * Answers a permission request; mode decides what is done with the result.
 */
public final class PermissionCallback implements Function1 {
    // Selects which permission request this callback answers
    public final int mode;
    public final Result callback;
    public final EscPosPrinterPlugin printer;

    public PermissionCallback(int mode, Result callback, EscPosPrinterPlugin printer) {
        this.mode = mode;
        this.printer = printer;
        this.callback = callback;
    }

    @Override
    public final Object invoke(Object granted) {
        // The argument must be a Boolean, or this cast fails before any reply is sent.
        boolean isGranted = ((Boolean) granted).booleanValue();
        switch (this.mode) {
            case 0:
                if (isGranted) {
                    BluetoothDiscoveryManager bluetoothDiscoveryManager = printer.bluetoothDiscoveryManager;
                    if (bluetoothDiscoveryManager != null) {
                        callback.success(bluetoothDiscoveryManager.getBondedDevices());
                    } else {
                        // If the manager was never set, an UninitializedPropertyAccessException
                        // naming the field is thrown, and this path sends no reply to the call.
                        Intrinsics.throwUninitializedPropertyAccessException("bluetoothDiscoveryManager");
                        throw null;
                    }
                } else {
                    PermissionManager permissionManager = printer.permissionManager;
                    if (permissionManager != null) {
                        callback.error("PERMISSION_DENIED", permissionManager.getPermissionMessage(), null);
                    } else {
                        Intrinsics.throwUninitializedPropertyAccessException("permissionManager");
                        throw null;
                    }
                }
                return Unit.INSTANCE;
            // Every other mode: a grant starts discovery, a denial is reported through the main
            // handler.
            default:
                if (isGranted) {
                    printer.startBluetoothDiscovery();
                } else {
                    // The reply goes through the main handler, so the notifier runs on that
                    // handler's thread rather than on the thread that delivered the permission
                    // result.
                    printer.mainHandler.post(new DiscoveryNotifier(callback, 3, printer));
                }
                return Unit.INSTANCE;
        }
    }
}
