/*
 * Joins two byte arrays into a new one, leaving both inputs unchanged.
 */
package util;

/** Byte array helpers of the printer SDK. */
public final class ByteUtils {

    private ByteUtils() {
    }

    /** The bytes of first followed by those of second. */
    public static byte[] concat(byte[] first, byte[] second) {
        // Both arrays must be non-null; {27, 64} and {10} give {27, 64, 10}.
        byte[] joined = new byte[first.length + second.length];
        System.arraycopy(first, 0, joined, 0, first.length);
        System.arraycopy(second, 0, joined, first.length, second.length);
        return joined;
    }
}
