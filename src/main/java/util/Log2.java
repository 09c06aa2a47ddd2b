/*
 * Thin static wrappers that pass a tag and message to the matching android.util.Log level, plus a
 * hex dump of byte arrays at debug level.
 */
package util;

import android.util.Log;

/** The printer SDK's log, over android.util.Log. */
public final class Log2 {

    private Log2() {
    }

    public static void debug(String tag, String message) {
        Log.d(tag, message);
    }

    public static void info(String tag, String message) {
        Log.i(tag, message);
    }

    public static void warn(String tag, String message) {
        Log.w(tag, message);
    }

    public static void error(String tag, String message) {
        Log.e(tag, message);
    }

    /** Logs the bytes in hex. */
    public static void dumpBytes(String tag, byte[] bytes) {
        if (bytes == null) return;
        StringBuilder hex = new StringBuilder();
        // Each byte becomes two upper-case hex digits and a space, with negative bytes shown
        // unsigned, so {27, -1} logs "1B FF ".
        for (byte b : bytes) hex.append(String.format("%02X ", b));
        Log.d(tag, hex.toString());
    }
}
