/*
 * Continues a print connection once a permission request returns. A grant passes the stored
 * connection state, address, timeout and reply to the plugin's Bluetooth connect. A denial answers
 * the Flutter call with a PERMISSION_DENIED error that carries the permission manager's message.
 */
package app.printing2;

import io.flutter.plugin.common.MethodChannel.Result;

import kotlin.jvm.functions.Function1;

import kotlin.jvm.internal.Intrinsics;

import kotlin.Unit;

public final class PrintRequestCallback implements Function1 {
    public final int timeout;
    public final Result callback;
    public final ConnectionState connection;
    public final String address;
    public final EscPosPrinterPlugin printer;

    public PrintRequestCallback(
        EscPosPrinterPlugin printer, 
        ConnectionState connection, 
        String address, 
        int timeout, 
        Result callback
    ) {
        this.printer = printer;
        this.connection = connection;
        this.address = address;
        this.timeout = timeout;
        this.callback = callback;
    }

    @Override
    public Object invoke(Object granted) {
        // A non-Boolean argument fails this cast before any reply is sent.
        boolean isGranted = ((Boolean) granted).booleanValue();
        if (isGranted) {
            // The connection, address and timeout are passed on unchanged.
            printer.connectBluetooth(connection, address, timeout, callback);
        } else {
            PermissionManager permissionManager = printer.permissionManager;
            if (permissionManager != null) {
                callback.error("PERMISSION_DENIED", permissionManager.getPermissionMessage(), null);
            } else {
                // If no permission manager is set, this throws, and this path sends no reply to
                // the call.
                Intrinsics.throwUninitializedPropertyAccessException("permissionManager");
                throw null;
            }
        }
        // Unit is returned because Function1 must give back a value.
        return Unit.INSTANCE;
    }
}
