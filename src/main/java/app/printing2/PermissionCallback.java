package app.printing2;

import app.bluetooth.BluetoothDiscoveryManager;

import io.flutter.plugin.common.MethodChannel.Result;

import kotlin.jvm.functions.Function1;

import kotlin.jvm.internal.Intrinsics;

import kotlin.Unit;

/**
 * Answers a permission request; classId decides what is done with the result.
 */
public final class PermissionCallback implements Function1 {
    // Selects which permission request this callback answers
    public final int classId;
    public final Result callback;
    public final EscPosPrinterPlugin printer;

    public PermissionCallback(int i, Result resultCallback, EscPosPrinterPlugin escPosPrinterPlugin) {
        this.classId = i;
        this.printer = escPosPrinterPlugin;
        this.callback = resultCallback;
    }

    @Override
    public final Object invoke(Object granted) {
        int i = this.classId;
        // The argument must be a Boolean; anything else fails the cast.
        boolean booleanValue = ((Boolean) granted).booleanValue();
        Unit unit = Unit.INSTANCE;
        EscPosPrinterPlugin escPosPrinterPlugin = this.printer;
        switch (i) {
            // On grant the known devices are returned at once; on denial the caller gets
            // PERMISSION_DENIED with the manager's message.
            case 0:
                Result resultCallback = this.callback;
                if (booleanValue) {
                    BluetoothDiscoveryManager bluetoothDiscoveryManager = escPosPrinterPlugin.bluetoothDiscoveryManager;
                    if (bluetoothDiscoveryManager != null) {
                        resultCallback.success(bluetoothDiscoveryManager.getBondedDevices());
                    } else {
                        // An unset manager ends in an exception instead of an answer to the
                        // caller.
                        Intrinsics.throwUninitializedPropertyAccessException("bluetoothDiscoveryManager");
                        throw null;
                    }
                } else {
                    PermissionManager permissionManager = escPosPrinterPlugin.permissionManager;
                    if (permissionManager != null) {
                        resultCallback.error("PERMISSION_DENIED", permissionManager.getPermissionMessage(), null);
                    } else {
                        Intrinsics.throwUninitializedPropertyAccessException("permissionManager");
                        throw null;
                    }
                }
                return unit;
            // Every other classId: a grant starts discovery, a denial is reported through the main
            // handler.
            default:
                if (booleanValue) {
                    escPosPrinterPlugin.startBluetoothDiscovery();
                } else {
                    escPosPrinterPlugin.mainHandler.post(new DiscoveryNotifier(this.callback, 3, escPosPrinterPlugin));
                }
                return unit;
        }
    }
}
