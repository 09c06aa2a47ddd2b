/*
 * Builds ESC/POS commands and writes bytes to the serial port through SerialPortManager.
 */
package command;

import serial.SerialPortManager;

import java.nio.charset.StandardCharsets;

/** ESC/POS commands for the printer on the serial port. */
public final class CommandBuffer {

    /**
     * GS k for a barcode. The types are those of the Epson channel's addBarcode: 0 UPC-A, 1 UPC-E,
     * 2 EAN13, 3 EAN8, 4 CODE39, 5 ITF, 6 CODABAR, 7 CODE93, 8 CODE128 (data without a code set
     * gets code set B). Null where the content is empty, longer than 255 bytes, or the type unknown.
     */
    public static byte[] encodeBarCode(int type, String content) {
        // A type outside 0 to 8 or empty content returns null before any bytes are built.
        if (content == null || content.isEmpty() || type < 0 || type > 8) return null;
        // CODE128 content that does not already start with "{" gets "{B" in front, so "12345"
        // becomes "{B12345".
        if (type == 8 && !content.startsWith("{")) content = "{B" + content;
        // getBytes with US_ASCII turns each non-ASCII character into '?'.
        byte[] data = content.getBytes(StandardCharsets.US_ASCII);
        // The length must fit the single count byte at command[3]. The check comes after the "{B"
        // prefix, so 254 characters of CODE128 content grow to 256 bytes and return null.
        if (data.length > 255) return null;
        byte[] command = new byte[data.length + 4];
        command[0] = 29;
        command[1] = 107;
        // Example: type 8 with "12345" gives 29, 107, 73 (65 + 8), 7, and then the 7 bytes of
        // "{B12345".
        command[2] = (byte) (65 + type);
        command[3] = (byte) data.length;
        System.arraycopy(data, 0, command, 4, data.length);
        return command;
    }

    /** Writes straight to the serial port. */
    public void write(byte[] bytes) {
        // An empty array is never written. A null array throws NullPointerException at the length
        // check.
        if (bytes.length > 0) SerialPortManager.getInstance().write(bytes);
    }
}
