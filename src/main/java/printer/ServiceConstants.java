/*
 * Holds one shared set of text settings (alignment, paint template, size, line and letter spacing)
 * plus static page widths, and draws text or columns into white bitmaps with those settings for
 * raster printing. Setters and resets only change fields. The next createTextBitmap or
 * createColumnsBitmap call reads them, so the order of calls decides how the output looks.
 * printWidth, textWidth and resultQueue are static, so every caller shares them.
 * createColumnsBytes, printBytes and sendAndRead skip drawing and hand bytes to PrinterService.
 * sendAndRead also reads the USB printer's reply at once and posts it to a Handler.
 */
package printer;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Handler;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

import model.PrintResult;

import printer.usb.UsbPrinter;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * The printer SDK's text and page state, which PrinterThread reads and sets, and the helpers that
 * draw text and columns for the raster converters. Sizes and widths are in dots.
 */
public final class ServiceConstants {

    /**
     * Eagerly created single instance; getInstance and the static createTextBitmap(String) both
     * draw with its settings.
     */
    private static final ServiceConstants instance = new ServiceConstants();

    public static final int DEFAULT_TEXT_SIZE = 24;
    /** The width that rasters are scaled to: 576 for 80 mm paper, 384 for 58 mm. */
    public static int printWidth = 576;
    /** The width text is laid out in; 0 or more than printWidth means printWidth. */
    public static int textWidth = 0;
    /**
     * An unbounded blocking queue shared statically by every user of the class.
     */
    public static final LinkedBlockingQueue<PrintResult> resultQueue = new LinkedBlockingQueue<>();

    public Layout.Alignment alignment = Layout.Alignment.ALIGN_NORMAL;
    public Typeface typeface = Typeface.DEFAULT;
    /**
     * Null until paint() first runs. It is the template that each drawing copies, so a typeface
     * set on it carries into every later bitmap.
     */
    public TextPaint textPaint;
    public int textStyle = Typeface.NORMAL;
    /**
     * Line height multiplier given to StaticLayout with no extra dots added: 1.0 is normal and 1.5
     * makes each line half again as tall.
     */
    public float lineSpacing = 1.0F;
    /**
     * Passed straight to Paint.setLetterSpacing, which measures it in ems of the text size.
     */
    public float letterSpacing = 0.0F;
    public int textSize = DEFAULT_TEXT_SIZE;

    public static ServiceConstants getInstance() {
        return instance;
    }

    public void setTextSize(int size) {
        // Zero or negative sizes fall back to the default, e.g. setTextSize(-5) gives 24.
        textSize = size > 0 ? size : DEFAULT_TEXT_SIZE;
    }

    public void resetTextSize() {
        textSize = DEFAULT_TEXT_SIZE;
    }

    public void resetTextStyle() {
        textStyle = Typeface.NORMAL;
        typeface = Typeface.DEFAULT;
        if (textPaint != null) textPaint.setTypeface(typeface);
    }

    public void setLetterSpacing(float spacing) {
        letterSpacing = spacing;
    }

    /** Page format 1 is 58 mm paper (384 dots); any other is 80 mm (576 dots). */
    public void setPageFormat(int format) {
        // Static, so the change reaches every caller. Any value other than 1, including 0, selects
        // 576.
        printWidth = format == 1 ? 384 : 576;
    }

    private TextPaint paint(int size, boolean inverted) {
        if (textPaint == null) textPaint = new TextPaint();
        // The copy takes this call's size and colour, so the shared template is never changed by
        // drawing.
        TextPaint paint = new TextPaint(textPaint);
        paint.setTextSize(size);
        paint.setLetterSpacing(letterSpacing);
        // Inverted text is white so it shows on the black background erased below.
        paint.setColor(inverted ? Color.WHITE : Color.BLACK);
        return paint;
    }

    private static StaticLayout layout(String text, TextPaint paint, int width, Layout.Alignment alignment, float spacing) {
        // Lays out the whole string, wrapped at width, with 0 extra spacing and the given
        // multiplier.
        return StaticLayout.Builder.obtain(text, 0, text.length(), paint, width)
                .setAlignment(alignment).setLineSpacing(0.0F, spacing).build();
    }

    /** Text drawn in the text width: dark on white, or light on dark where inverted is 1. */
    public Bitmap createTextBitmap(int inverted, String text) {
        return createTextBitmap(inverted, text, textWidth);
    }

    public Bitmap createTextBitmap(int inverted, String text, int width) {
        // Example with printWidth 576: width 0 gives 576, 400 gives 400, and 700 is clamped to
        // 576.
        int layoutWidth = width > 0 && width <= printWidth ? width : printWidth;
        StaticLayout layout = layout(text, paint(textSize, inverted == 1), layoutWidth, alignment, lineSpacing);
        // The height is floored at 1 because createBitmap rejects a zero height.
        Bitmap bitmap = Bitmap.createBitmap(layoutWidth, Math.max(1, layout.getHeight()), Bitmap.Config.ARGB_8888);
        // An ARGB_8888 bitmap starts transparent, so the background is filled before the layout
        // draws on it.
        bitmap.eraseColor(inverted == 1 ? Color.BLACK : Color.WHITE);
        layout.draw(new Canvas(bitmap));
        return bitmap;
    }

    public static Bitmap createTextBitmap(String text) {
        return instance.createTextBitmap(0, text);
    }

    /**
     * A row of columns across the print width. Each column's share of the width is its weight over
     * their sum; aligns are 0 left, 1 centre, 2 right; a size of 0 or less is the text size.
     */
    public Bitmap createColumnsBitmap(String[] texts, int[] weights, int[] aligns, int[] sizes) {
        int total = 0;
        // Negative weights count as 0 in the total and again when each share is computed.
        for (int weight : weights) total += Math.max(weight, 0);
        StaticLayout[] layouts = new StaticLayout[texts.length];
        int[] lefts = new int[texts.length];
        int left = 0;
        int height = 1;
        for (int i = 0; i < texts.length; i++) {
            // Example at 576 dots: weights {2,1,1} give 288, 144, 144. Weights {1,1,5} give 82,
            // 82, 411, and integer division leaves the last dot blank. All-zero weights split the
            // width evenly, and a zero-weight column among positive ones is 1 dot wide. The
            // weights, aligns and sizes arrays are indexed up to texts.length, so none may be
            // shorter.
            int width = Math.max(1, total > 0 ? printWidth * Math.max(weights[i], 0) / total : printWidth / texts.length);
            // Any align value other than 1 or 2 lays the column out left-aligned.
            Layout.Alignment align = aligns[i] == 1 ? Layout.Alignment.ALIGN_CENTER
                    : aligns[i] == 2 ? Layout.Alignment.ALIGN_OPPOSITE : Layout.Alignment.ALIGN_NORMAL;
            // A null entry prints as an empty column, but it still keeps its width.
            String text = texts[i] != null ? texts[i] : "";
            layouts[i] = layout(text, paint(sizes[i] > 0 ? sizes[i] : textSize, false), width, align, lineSpacing);
            // Left edges accumulate, so columns sit side by side in array order from x = 0.
            lefts[i] = left;
            left += width;
            // The tallest column sets the bitmap height. The start value of 1 keeps an empty texts
            // array from giving a zero-height bitmap.
            height = Math.max(height, layouts[i].getHeight());
        }
        Bitmap bitmap = Bitmap.createBitmap(printWidth, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        Canvas canvas = new Canvas(bitmap);
        for (int i = 0; i < layouts.length; i++) {
            // save and restore make each translate relative to the origin, not to the previous
            // column's offset.
            canvas.save();
            canvas.translate(lefts[i], 0);
            layouts[i].draw(canvas);
            canvas.restore();
        }
        return bitmap;
    }

    /** The columns as text: separated by a space, ended by a line feed. */
    public byte[] createColumnsBytes(String[] texts) {
        // No padding is added for width or alignment; the columns are simply joined and encoded as
        // UTF-8.
        return (String.join(" ", texts) + "\n").getBytes(StandardCharsets.UTF_8);
    }

    /** Hands bytes to the printer's queue. */
    public static void printBytes(byte[] bytes) {
        PrinterService.writeData(bytes);
    }

    /**
     * Sends a command and reads the USB printer's reply into the given array; the handler gets a
     * message with the count read in arg1 and the array.
     */
    public static void sendAndRead(byte[] reply, byte[] command, Handler handler) {
        PrinterService.writeData(command);
        // readData runs on the caller's thread straight after the command is queued. It fills
        // reply in place and returns the count.
        int count = UsbPrinter.getInstance().readData(reply);
        // The message has what 0, arg1 the count and arg2 0, and its object is the same reply
        // array, not a copy.
        handler.obtainMessage(0, count, 0, reply).sendToTarget();
    }
}
