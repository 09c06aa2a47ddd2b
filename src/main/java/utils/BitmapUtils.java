/*
 * Turns bitmaps into printer raster data. flatten lays them on white, scale resizes them, and
 * toRasterData packs each pixel row into bits by a gray threshold.
 */
package utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

/** Bitmap steps of the printer SDK's raster converters. */
public final class BitmapUtils {

    private BitmapUtils() {
    }

    /** The bitmap drawn on white, so transparent pixels print as paper. */
    public static Bitmap flatten(Bitmap bitmap) {
        Bitmap flat = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        // toRasterData ignores alpha, so an unflattened transparent black pixel would read as gray
        // 0 and print.
        flat.eraseColor(Color.WHITE);
        new Canvas(flat).drawBitmap(bitmap, 0.0F, 0.0F, null);
        return flat;
    }

    public static Bitmap scale(Bitmap bitmap, int width, int height) {
        // The height is raised to 1 because a zero height makes createScaledBitmap throw.
        return Bitmap.createScaledBitmap(bitmap, width, Math.max(1, height), true);
    }

    /**
     * Raster rows of ceil(width / 8) bytes, the leftmost pixel in the high bit; a pixel whose gray
     * level is below level is a dot.
     */
    public static byte[] toRasterData(Bitmap bitmap, int level) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // Rounds up to whole bytes: a width of 9 needs 2 bytes per row, and the last 7 bits stay
        // 0.
        int bytesPerRow = (width + 7) / 8;
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        byte[] raster = new byte[bytesPerRow * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int p = pixels[y * width + x];
                // Weighted luma in integer math: pure red gives 255 * 299 / 1000 = 76, so it is a
                // dot for any level above 76.
                int gray = (Color.red(p) * 299 + Color.green(p) * 587 + Color.blue(p) * 114) / 1000;
                // Pixel x lands in byte x / 8 under mask 0x80 >> (x % 8), so x = 9 sets 0x40 in
                // the row's second byte.
                if (gray < level) raster[y * bytesPerRow + x / 8] |= (byte) (0x80 >> (x % 8));
            }
        }
        return raster;
    }
}
