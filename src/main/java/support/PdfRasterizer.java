/*
 * Renders every page of a PDF, in order, into one byte array for the printer. Each page becomes
 * its own raster image block, and a single feed and optional cut follow only the last page. Both
 * the renderer and each page are closed by try-with-resources, even when a page fails.
 */
package support;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;

import utils.BitmapUtils;

/** Turns a PDF into ESC/POS bytes for a receipt printer. */
public final class PdfRasterizer {

    private PdfRasterizer() {
    }

    /**
     * Draws each page {@code width} dots wide on white, keeping its aspect ratio, and sends it as a
     * GS v 0 raster in which every pixel darker than {@code threshold} is a dot; then feeds
     * {@code feedLines} lines (ESC d) and cuts (GS V) where {@code cut} is true. A missing file
     * throws FileNotFoundException.
     */
    public static byte[] render(File pdf, int width, int threshold, int feedLines, boolean cut) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ParcelFileDescriptor descriptor = ParcelFileDescriptor.open(pdf, ParcelFileDescriptor.MODE_READ_ONLY);
             PdfRenderer renderer = new PdfRenderer(descriptor)) {
            for (int i = 0; i < renderer.getPageCount(); i++) {
                try (PdfRenderer.Page page = renderer.openPage(i)) {
                    // Keeps the aspect ratio at the target width: a 612 × 792 page at width 576
                    // gives 792 × 576 / 612 = 745.4, rounded to 745.
                    int height = Math.max(1, Math.round((float) page.getHeight() * width / page.getWidth()));
                    Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                    // The renderer draws only the page's content, so the white fill keeps blank
                    // areas from staying transparent.
                    bitmap.eraseColor(Color.WHITE);
                    page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_PRINT);
                    writeRaster(out, bitmap, threshold);
                    // Each page's bitmap is freed before the next page opens, so only one page is
                    // held in memory at a time.
                    bitmap.recycle();
                }
            }
        }
        // feedLines is sent as a single byte, so only its low 8 bits count; 300 would feed 44
        // lines.
        out.write(new byte[]{27, 100, (byte) feedLines});
        if (cut) out.write(new byte[]{29, 86, 0});
        return out.toByteArray();
    }

    private static void writeRaster(ByteArrayOutputStream out, Bitmap bitmap, int threshold) {
        int height = bitmap.getHeight();
        // Rounds up to whole bytes of 8 dots: width 576 gives 72 and width 580 gives 73.
        int bytesPerRow = (bitmap.getWidth() + 7) / 8;
        // Width in bytes and height in rows each go out as a low byte then a high byte, e.g.
        // height 745 is sent as 233, 2. Heights above 65535 would wrap.
        out.write(new byte[]{29, 118, 48, 0, (byte) bytesPerRow, (byte) (bytesPerRow >> 8), (byte) height, (byte) (height >> 8)}, 0, 8);
        byte[] dots = BitmapUtils.toRasterData(bitmap, threshold);
        out.write(dots, 0, dots.length);
    }
}
