/*
 * Splits a GS v 0 raster that was sent to a device into its header values and its rows of dots, so
 * tests can ask whether a dot is black.
 */
package testsupport;

import static org.junit.Assert.assertArrayEquals;

import java.io.InputStream;
import java.util.Arrays;

/** A GS v 0 raster image as a printer receives it: the 8-byte header, then the rows of dots. */
public final class Raster {
    public final int bytesPerRow;
    public final int rows;
    public final byte[] dots;

    private Raster(byte[] header, byte[] dots) {
        assertArrayEquals(new byte[]{29, 118, 48, 0}, Arrays.copyOf(header, 4));
        // Header values are little-endian: bytes 10 and 0 give 10 bytes per row, that is 80 dots.
        this.bytesPerRow = (header[4] & 0xFF) | (header[5] & 0xFF) << 8;
        this.rows = (header[6] & 0xFF) | (header[7] & 0xFF) << 8;
        this.dots = dots;
    }

    /** Reads one raster from what was sent. */
    public static Raster read(InputStream sent) throws Exception {
        byte[] header = UsbPrinters.read(sent, 8);
        // The dot data is width times rows bytes, for example 10 × 40 = 400.
        int size = ((header[4] & 0xFF) | (header[5] & 0xFF) << 8) * ((header[6] & 0xFF) | (header[7] & 0xFF) << 8);
        return new Raster(header, UsbPrinters.read(sent, size));
    }

    public boolean dot(int x, int y) {
        // Dots are packed eight to a byte, leftmost first: x = 9 is in byte 1 of the row and
        // tested with the mask 0x80 >> 1 = 0x40.
        return (dots[y * bytesPerRow + x / 8] & (0x80 >> (x % 8))) != 0;
    }

    /** True where any dot lies in columns from (inclusive) to to (exclusive). */
    public boolean anyDot(int from, int to) {
        for (int y = 0; y < rows; y++) {
            for (int x = from; x < to; x++) {
                if (dot(x, y)) return true;
            }
        }
        return false;
    }
}
