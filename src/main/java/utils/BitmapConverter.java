/*
 * Prepares bitmaps for printing: it converts them to ARGB_8888 and cuts the blank rows off their
 * bottom.
 */
package utils;

import android.graphics.Bitmap;
import android.graphics.Color;

/** Bitmap preparation of the printer SDK. */
public final class BitmapConverter {

    private BitmapConverter() {
    }

    /** The bitmap as ARGB_8888, which the converters read. */
    public static Bitmap normalize(Bitmap bitmap) {
        // Copies only when the config differs, and the copy is immutable; an ARGB_8888 input comes
        // back as the same object.
        return bitmap.getConfig() == Bitmap.Config.ARGB_8888 ? bitmap : bitmap.copy(Bitmap.Config.ARGB_8888, false);
    }

    /** The bitmap without its blank rows at the bottom (one row stays). */
    public static Bitmap trim(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int[] row = new int[width];
        int height = bitmap.getHeight();
        // Scans upward from the last row and stops at height 1, so a fully blank bitmap keeps one
        // row rather than none.
        while (height > 1) {
            bitmap.getPixels(row, 0, width, 0, height - 1, width, 1);
            boolean blank = true;
            // Only exact opaque white or fully transparent pixels count as blank; a near-white
            // such as 0xFFFEFEFE ends the trim.
            for (int p : row) blank &= p == Color.WHITE || Color.alpha(p) == 0;
            if (!blank) break;
            height--;
        }
        return height == bitmap.getHeight() ? bitmap : Bitmap.createBitmap(bitmap, 0, 0, width, height);
    }
}
