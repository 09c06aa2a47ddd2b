package app.printing2;

import io.flutter.plugin.common.MethodChannel.Result;

import kotlin.jvm.functions.Function1;

import kotlin.jvm.internal.Intrinsics;

import kotlin.Unit;

/**
 * Runs after the permission check for a print request: connects and prints on grant, answers
 * PERMISSION_DENIED on denial.
 */
public final class PrintRequestCallback implements Function1 {
    public final int copyCount;
    public final Result callback;
    public final ConnectionState connection;
    public final String jobName;
    public final EscPosPrinterPlugin printer;

    public PrintRequestCallback(
        EscPosPrinterPlugin printer, 
        ConnectionState connection, 
        String jobName, 
        int copyCount, 
        Result callback
    ) {
        this.printer = printer;
        this.connection = connection;
        this.jobName = jobName;
        this.copyCount = copyCount;
        this.callback = callback;
    }

    @Override
    public Object invoke(Object granted) {
        boolean isGranted = ((Boolean) granted).booleanValue();
        Result resultCallback = this.callback;
        EscPosPrinterPlugin escPosPrinterPlugin = this.printer;
        
        if (isGranted) {
            // The connection, job name and copy count are passed on unchanged.
            escPosPrinterPlugin.connectBluetooth(connection, jobName, copyCount, resultCallback);
        } else {
            PermissionManager permissionManager = escPosPrinterPlugin.permissionManager;
            if (permissionManager != null) {
                String message = permissionManager.getPermissionMessage();
                resultCallback.error("PERMISSION_DENIED", message, null);
            } else {
                // An unset permission manager throws here, so this request gets no answer.
                Intrinsics.throwUninitializedPropertyAccessException("permissionManager");
                throw null;
            }
        }
        return Unit.INSTANCE;
    }
}
