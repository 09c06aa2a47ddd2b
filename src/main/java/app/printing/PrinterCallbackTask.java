/*
 * Completes a method-channel Result with a fixed outcome chosen by a selector and carries no data
 * of its own. Selector 0 calls notImplemented, 3 returns an empty map, 7 returns 0 and 10 returns
 * the string "{}". Selectors 9, 11, 13 and 14, and every value outside 0 to 17, report errors with
 * fixed codes; the rest succeed with null.
 */
package app.printing;

import io.flutter.plugin.common.MethodChannel.Result;

import kotlin.collections.MapsKt;

public final class PrinterCallbackTask implements Runnable {
    public final int selector;
    public final Result callback;

    public PrinterCallbackTask(Result callback, int selector) {
        this.selector = selector;
        this.callback = callback;
    }

    @Override
    public final void run() {
        // Any selector not listed, including a negative one, falls to the default branch and
        // reports the BLE error.
        switch (this.selector) {
            case 0:
                this.callback.notImplemented();
                return;
            case 1:
                this.callback.success(null);
                return;
            case 2:
                this.callback.success(null);
                return;
            case 3:
                this.callback.success(MapsKt.emptyMap());
                return;
            case 4:
                this.callback.success(null);
                return;
            case 5:
                this.callback.success(null);
                return;
            case 6:
                this.callback.success(null);
                return;
            case 7:
                this.callback.success(0);
                return;
            case 8:
                this.callback.success(null);
                return;
            case 9:
                // Selectors 9 and 11 share the INVALID_TARGET code and differ only in their
                // message, so a caller that needs to tell them apart must read the message.
                this.callback.error("INVALID_TARGET", "Invalid target format. Use TCP:host:port", null);
                return;
            case 10:
                this.callback.success("{}");
                return;
            case 11:
                this.callback.error("INVALID_TARGET", "Invalid target format", null);
                return;
            case 12:
                this.callback.success(null);
                return;
            case 13:
                this.callback.error("BT_NOT_AVAILABLE", "Bluetooth not available", null);
                return;
            case 14:
                this.callback.error("BT_DISABLED", "Bluetooth is disabled", null);
                return;
            case 15:
                this.callback.success(null);
                return;
            case 16:
                this.callback.success(null);
                return;
            case 17:
                this.callback.success(null);
                return;
            default:
                this.callback.error("NOT_IMPLEMENTED", "BLE connection not yet implemented", null);
                return;
        }
    }
}
