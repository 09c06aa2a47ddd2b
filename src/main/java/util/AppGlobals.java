/*
 * A static slot that stays null until the SDK's caller assigns a holder.
 */
package util;

/** Where the printer SDK keeps the application Context that its caller hands in. */
public final class AppGlobals {

    public static AppContextHolder contextHolder;

    private AppGlobals() {
    }
}
