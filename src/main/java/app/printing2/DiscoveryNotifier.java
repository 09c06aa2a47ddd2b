/*
 * Runs one of several small actions chosen by mode, and target and payload mean something
 * different in each case. Modes 0, 2 and 4 forward payload to a reply callback or to the plugin's
 * event sink when one is present. Modes 1 and 3 fail a Result with a permission error. Any other
 * mode schedules a ContextTask on the main looper.
 */
package app.printing2;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import io.flutter.plugin.common.MethodChannel.Result;
import messaging.ReplyHolder;
import io.flutter.plugin.common.EventChannel;
import reply.ReplyCallback;
import startup.ContextTask;

import java.util.Random;

public final class DiscoveryNotifier implements Runnable {

    public final int mode;

    /**
     * A ReplyHolder in mode 0, a Result in modes 1 and 3, the plugin in modes 2 and 4, and unused
     * in the default case.
     */
    public final Object target;

    /**
     * The value to deliver in modes 0, 2 and 4, the SecurityException in mode 1, the plugin in
     * mode 3 and a Context in the default case.
     */
    public final Object payload;

    public DiscoveryNotifier(Object target, int mode, Object payload) {
        this.mode = mode;
        this.target = target;
        this.payload = payload;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                ReplyCallback callback = (ReplyCallback) ((ReplyHolder) target).callback;
                // When no callback or event sink is set, the value is dropped without any error.
                if (callback != null) callback.reply(payload);
                return;
            case 1:
                SecurityException e = (SecurityException) payload;
                String msg = "Bluetooth permission denied: " + e.getMessage();
                ((Result) target).error("PERMISSION_ERROR", msg, null);
                return;
            case 2:
                EscPosPrinterPlugin plugin = (EscPosPrinterPlugin) target;
                EventChannel.EventSink cb = plugin.eventSink;
                if (cb != null) cb.success(payload);
                return;
            case 3:
                EscPosPrinterPlugin ownerPlugin = (EscPosPrinterPlugin) payload;
                PermissionManager permMgr = ownerPlugin.permissionManager;
                // The message is computed when this runs, so it reflects the permissions that are
                // missing at that moment.
                String permMsg = permMgr.getPermissionMessage();
                ((Result) target).error("PERMISSION_DENIED", permMsg, null);
                return;
            case 4:
                EscPosPrinterPlugin plugin2 = (EscPosPrinterPlugin) target;
                EventChannel.EventSink cb2 = plugin2.eventSink;
                if (cb2 != null) cb2.success(payload);
                return;
            default:
                // Run the task on the main looper after a randomized delay
                Handler handler = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                    ? Handler.createAsync(Looper.getMainLooper())
                    : new Handler(Looper.getMainLooper());
                // nextInt(1000) returns 0 to 999, so the task runs between 5000 and 5999
                // milliseconds after this point.
                int delay = new Random().nextInt(1000);
                Runnable run = new ContextTask((Context) payload, 1);
                handler.postDelayed(run, delay + 5000);
                return;
        }
    }
}
