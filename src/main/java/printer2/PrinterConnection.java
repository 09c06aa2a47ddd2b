/*
 * Keeps PrinterHelper's static printerService in step with the binding. It becomes a new proxy on
 * connect and null on disconnect, so code using it must expect null between the two.
 */
package printer2;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/** Binds PrinterHelper to the printer service: a proxy over the binder while it is connected. */
public final class PrinterConnection implements ServiceConnection {
    public final PrinterHelper helper;

    public PrinterConnection(PrinterHelper helper) {
        this.helper = helper;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        PrinterHelper.printerService = new PrinterServiceProxy(service);
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        PrinterHelper.printerService = null;
    }
}
