/*
 * Turns queued print commands into printer byte streams and sends them out. run either polls
 * PrinterUtils.commandQueue on this thread, or hands itself to a TaskExecutor. In the polling
 * mode, executeCommand dispatches on the command type. It either changes the text settings held in
 * ServiceConstants (its singleton fields and static fields), or renders a bitmap. Rendered bitmaps
 * are converted to raster bytes and passed to ServiceConstants.printBytes. The four static
 * converters share one output layout: an 8-byte header followed by one bit per dot. They differ in
 * how each pixel becomes a bit. Every command is dropped from the queue after executeCommand,
 * whether it succeeded or threw.
 */
package printer;

import handler.ReplyHandler;
import handler.StatusHandler;

import common.ExecutorTask;
import common.PixelMath;

import executor.TaskExecutor;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Layout;
import android.text.TextPaint;

import app.printer.PrinterUtils;

import utils.BitmapUtils;
import utils.BitmapConverter;
import util.Log2;

import connection.PrinterConnection;

import util.ByteUtils;
import util.AppContextHolder;
import support.PrinterRegistry;

import model.PrintCommand;
import model.PrintResult;

import device.PrinterDevice;

/**
 * Runnable with two modes chosen by the constructor. Mode 0 (no-arg constructor) polls
 * PrinterUtils.commandQueue and runs each command on this thread until PrinterService names another
 * PrinterThread. Mode 1 hands itself to a TaskExecutor as ExecutorTask(26, this). The fields bitmap
 * and data are shared between the modes:
 * in mode 1 bitmap holds the TaskExecutor and data the PrinterConnection, so code touching them
 * must know which mode it is in.
 */
public final class PrinterThread implements Runnable {
    /**
     * Set only by the constructors, 0 for the no-arg form and 1 for the connection form, and read
     * by run to pick its path.
     */
    public final int mode;
    /**
     * In mode 0 this holds the bitmap most recently rendered by executeCommand; it stays null
     * until a bitmap-producing command runs.
     */
    public Object bitmap;
    /**
     * Set to true by run just before executeCommand and cleared at the end of executeCommand;
     * while it is true, run does not take another command.
     */
    public boolean busy;
    /**
     * In mode 0 this holds the bytes built for the current command and is what executeCommand
     * returns; it is reset to an empty array at the start of each command.
     */
    public Object data;

    /**
     * Mode 0 instance; data starts as an empty array so that concatenation in executeCommand
     * always has a non-null base.
     */
    public PrinterThread() {
        this.mode = 0;
        this.data = new byte[0];
        this.busy = false;
    }

    /**
     * Dispatches on command.commandType inside the labeled block so that every path, including a
     * thrown exception, falls through to the queue removal and busy reset below. Settings types (4
     * to 14) change ServiceConstants and return an empty array. Rendering types return the bytes
     * they sent. Types with no case also return an empty array.
     */
    public byte[] executeCommand(PrintCommand command) {
        handled:
        {
            try {
                // Reset first so that settings commands and failing commands return an empty array
                // instead of the previous command's bytes.
                this.data = new byte[0];
                // Debug logging of the command only happens when PrinterUtils.printDensity equals
                // 1.
                if (PrinterUtils.printDensity == 1) {
                    Log2.debug("IminPrintUtils_PrinterThread", "position:111   " + command.toString());
                }

                int type = command.commandType;
                // Type 1 takes the else branch at the bottom and sends the two fixed bytes there;
                // type 254 skips the switch and goes straight to the raster path after it.
                if (type != 1) {
                    if (type != 254) {
                        commandSwitch:
                        switch (type) {
                            case 3: {
                                // Type 3 forwards the command's own byte array unchanged, with no
                                // rendering.
                                this.data = command.deviceRegisterData;
                                ServiceConstants.printBytes((byte[]) this.data);
                                break handled;
                            }
                            case 4: {
                                ServiceConstants service = ServiceConstants.getInstance();
                                int alignment = command.alignment;
                                Log2.debug("test_1_22", "setAlignment   " + alignment);
                                // Maps 0, 1 and 2 to normal, center and opposite alignment; any
                                // other value leaves the current alignment as it was.
                                if (alignment != 0) {
                                    if (alignment != 1) {
                                        if (alignment != 2) {
                                            break handled;
                                        }

                                        service.alignment = Layout.Alignment.ALIGN_OPPOSITE;
                                        break handled;
                                    }

                                    service.alignment = Layout.Alignment.ALIGN_CENTER;
                                    break handled;
                                }

                                service.alignment = Layout.Alignment.ALIGN_NORMAL;
                                break handled;
                            }
                            case 5: {
                                ServiceConstants.getInstance().setTextSize(command.intValue);
                                break handled;
                            }
                            case 6: {
                                ServiceConstants service = ServiceConstants.getInstance();
                                Typeface typeface = command.textFontFace;
                                // A null typeface falls back to Typeface.DEFAULT, so
                                // service.typeface is never set to null here.
                                if (typeface == null) {
                                    typeface = Typeface.DEFAULT;
                                }

                                service.typeface = typeface;
                                // textPaint is created lazily here and in type 7. Running type 6
                                // after type 7 resets the paint to the unstyled typeface, although
                                // textStyle keeps its value.
                                if (service.textPaint == null) {
                                    service.textPaint = new TextPaint();
                                }

                                service.textPaint.setTypeface(service.typeface);
                                break handled;
                            }
                            case 7: {
                                ServiceConstants service = ServiceConstants.getInstance();
                                service.textStyle = command.intValue;
                                if (service.textPaint == null) {
                                    service.textPaint = new TextPaint();
                                }

                                // The style is applied on top of the stored typeface, but only the
                                // paint gets the styled result; service.typeface itself is left
                                // unstyled.
                                Typeface typeface = Typeface.create(service.typeface, service.textStyle);
                                service.textPaint.setTypeface(typeface);
                                break handled;
                            }
                            case 8: {
                                ServiceConstants service = ServiceConstants.getInstance();
                                float value = command.lineSpacing;
                                // Zero or negative spacing becomes 1.0. For example, -2 and 0 both
                                // give 1.0, while 1.5 is kept. NaN fails both comparisons and is
                                // stored as is.
                                service.lineSpacing = value < 0.0F || value == 0.0F ? 1.0F : value;
                                break handled;
                            }
                            case 9: {
                                ServiceConstants.getInstance().resetTextStyle();
                                break handled;
                            }
                            case 10: {
                                ServiceConstants.getInstance().resetTextSize();
                                break handled;
                            }
                            case 11: {
                                ServiceConstants.getInstance().setLetterSpacing(command.lineSpacing);
                                break handled;
                            }
                            case 12: {
                                // textWidth is static, so it applies to every later command and
                                // every instance.
                                ServiceConstants.textWidth = command.intValue;
                                break handled;
                            }
                            case 13: {
                                // Like textWidth, printWidth is static; every converter below
                                // reads it to decide when to scale and to what width.
                                ServiceConstants.printWidth = command.intValue;
                                break handled;
                            }
                            case 14: {
                                ServiceConstants.getInstance().setPageFormat(command.intValue);
                                break handled;
                            }
                            case 15: {
                                // The log line reports whether the columns bitmap is null. A null
                                // bitmap makes toRasterBytesScaled throw on getWidth, the catch
                                // below absorbs it, and the method returns the empty array.
                                this.bitmap = ServiceConstants.getInstance().createColumnsBitmap(command.colsTextArr, command.colsWidthArr, command.colsAlign, command.isDoublePrint);
                                Log2.debug("IminPrintUtils_PrinterThread",
                                        new StringBuilder("------> printColumnsText 3      ")
                                        .append((Bitmap) this.bitmap == null).toString());
                                this.data = toRasterBytesScaled((Bitmap) this.bitmap);
                                ServiceConstants.printBytes((byte[]) this.data);
                                break handled;
                            }
                            case 16: {
                                ServiceConstants service = ServiceConstants.getInstance();
                                String text = command.textValue;
                                // Types 16 and 17 take the same steps: render the text at the size
                                // given by intValue, convert it with toRasterBytesScaled, and send
                                // it.
                                this.bitmap = service.createTextBitmap(command.intValue, text);
                                this.data = toRasterBytesScaled((Bitmap) this.bitmap);
                                ServiceConstants.printBytes((byte[]) this.data);
                                break handled;
                            }
                            case 17: {
                                ServiceConstants service = ServiceConstants.getInstance();
                                String text = command.textValue;
                                this.bitmap = service.createTextBitmap(command.intValue, text);
                                this.data = toRasterBytesScaled((Bitmap) this.bitmap);
                                ServiceConstants.printBytes((byte[]) this.data);
                                break handled;
                            }
                            case 18: {
                                // Type 18 builds bytes straight from the column texts, without
                                // going through a bitmap.
                                this.data = ServiceConstants.getInstance().createColumnsBytes(command.colsTextArr);
                                ServiceConstants.printBytes((byte[]) this.data);
                                break handled;
                            }
                            default: {
                                switch (type) {
                                    case 21:
                                    case 23:
                                        // Breaking out of the switch, rather than out of the
                                        // handled block, sends types 21 and 23 to the shared
                                        // raster path below.
                                        break commandSwitch;
                                    case 22:
                                    case 24: {
                                        // Each bitmap is normalized, flattened and converted
                                        // separately. The rasters are concatenated onto data, so
                                        // the whole list goes out in one printBytes call. An empty
                                        // list sends an empty array.
                                        for (int i = 0; i < command.arrayList.size(); i++) {
                                            byte[] bytes = toRasterBytes(BitmapUtils.flatten(BitmapConverter.normalize((Bitmap) command.arrayList.get(i))));
                                            this.data = ByteUtils.concat((byte[]) this.data, bytes);
                                        }

                                        ServiceConstants.printBytes((byte[]) this.data);
                                        break;
                                    }
                                    default: {
                                        switch (type) {
                                            case 26: {
                                                // Type 26 uses the threshold converter: every pixel
                                                // that is not pure white prints, with no dithering.
                                                this.data = toThresholdRasterBytes(command.bitmap);
                                                ServiceConstants.printBytes((byte[]) this.data);
                                                break;
                                            }
                                            case 27:
                                            case 28: {
                                                // Types 27 and 28 skip normalize, unlike type 36 and
                                                // the shared path, and only flatten before
                                                // conversion.
                                                this.bitmap = command.bitmap;
                                                this.bitmap = BitmapUtils.flatten((Bitmap) this.bitmap);
                                                this.data = toRasterBytes((Bitmap) this.bitmap);
                                                ServiceConstants.printBytes((byte[]) this.data);
                                                break;
                                            }
                                            case 29: {
                                                String text = command.textValue;
                                                // Types 29, 31 and 32 render at the static
                                                // textWidth. trim only runs on a non-null result; a
                                                // null bitmap throws in the converter and is
                                                // absorbed by the catch.
                                                int textWidth = ServiceConstants.textWidth;
                                                Log2.info("IminPrintUtilsTH",
                                                        "\u63a5\u6536\u5230\u8981\u6253\u5370\u7684\u6587\u5b57 bitmaps.size()=== 77373r6r6r6  connectType==     "
                                                        + textWidth + "   0");
                                                Bitmap textBitmap = AppContextHolder.drawText(textWidth, text);
                                                if (textBitmap != null) {
                                                    textBitmap = BitmapConverter.trim(textBitmap);
                                                }

                                                this.bitmap = textBitmap;
                                                this.data = toRasterBytesScaled((Bitmap) this.bitmap);
                                                ServiceConstants.printBytes((byte[]) this.data);
                                                break;
                                            }
                                            case 30: {
                                                String text = command.textValue;
                                                this.bitmap = ServiceConstants.createTextBitmap(text);
                                                this.data = toRasterBytesScaled((Bitmap) this.bitmap);
                                                ServiceConstants.printBytes((byte[]) this.data);
                                                break;
                                            }
                                            case 31: {
                                                String text = command.textValue;
                                                AppContextHolder.prepare();
                                                // Uses the first entry of PrinterRegistry.devices;
                                                // an empty registry throws, and the catch leaves
                                                // data empty.
                                                Bitmap textBitmap = AppContextHolder.drawTextForDevice(ServiceConstants.textWidth, text, (PrinterDevice) PrinterRegistry.devices.get(0));
                                                if (textBitmap != null) {
                                                    textBitmap = BitmapConverter.trim(textBitmap);
                                                }

                                                this.bitmap = textBitmap;
                                                this.data = toRasterBytesScaled((Bitmap) this.bitmap);
                                                ServiceConstants.printBytes((byte[]) this.data);
                                                break;
                                            }
                                            case 32: {
                                                String text = command.textValue;
                                                AppContextHolder.prepare();
                                                Bitmap textBitmap = AppContextHolder.drawTextForDevice(ServiceConstants.textWidth, text, (PrinterDevice) PrinterRegistry.devices.get(0));
                                                if (textBitmap != null) {
                                                    textBitmap = BitmapConverter.trim(textBitmap);
                                                }

                                                this.bitmap = textBitmap;
                                                this.data = toRasterBytesScaled((Bitmap) this.bitmap);
                                                ServiceConstants.printBytes((byte[]) this.data);
                                                break;
                                            }
                                            case 33: {
                                                this.bitmap = command.bitmap;
                                                this.bitmap = BitmapUtils.flatten((Bitmap) this.bitmap);
                                                // Type 33 does not print. The converted bytes are
                                                // wrapped in a PrintResult, marked ready and
                                                // complete, and queued on
                                                // ServiceConstants.resultQueue, and they are also
                                                // returned.
                                                this.data = toRasterBytesPlain((Bitmap) this.bitmap);
                                                byte[] bytes = (byte[]) this.data;
                                                PrintResult result = new PrintResult();
                                                result.ready = true;
                                                result.complete = true;
                                                result.data = bytes;
                                                result.extra = null;
                                                ServiceConstants.resultQueue.offer(result);
                                                break;
                                            }
                                            case 34: {
                                                // Types 34 and 35 both go through Floyd-Steinberg
                                                // dithering, so photos keep their shading as dot
                                                // density rather than a hard cut at one level.
                                                this.bitmap = BitmapConverter.normalize(command.bitmap);
                                                this.data = toDitheredRasterBytes((Bitmap) this.bitmap);
                                                ServiceConstants.printBytes((byte[]) this.data);
                                                break;
                                            }
                                            case 35: {
                                                this.bitmap = BitmapConverter.normalize(command.bitmap);
                                                this.data = toDitheredRasterBytes((Bitmap) this.bitmap);
                                                ServiceConstants.printBytes((byte[]) this.data);
                                                break;
                                            }
                                            case 36: {
                                                // Type 36 runs the same normalize, flatten and
                                                // toRasterBytes steps as the shared path used by 21,
                                                // 23 and 254.
                                                this.bitmap = BitmapConverter.normalize(command.bitmap);
                                                this.bitmap = BitmapUtils.flatten((Bitmap) this.bitmap);
                                                this.data = toRasterBytes((Bitmap) this.bitmap);
                                                ServiceConstants.printBytes((byte[]) this.data);
                                                break;
                                            }
                                            default: {
                                                switch (type) {
                                                    case 80:
                                                    case 81: {
                                                        // This sends command.deviceRegisterData along with a new zeroed
                                                        // array (5 bytes here, 19 for type 82) and a handler
                                                        // that receives the command. this.data stays empty,
                                                        // so these types return an empty array.
                                                        ServiceConstants.sendAndRead(new byte[5], command.deviceRegisterData, new ReplyHandler(24, command));
                                                        break;
                                                    }
                                                    case 82: {
                                                        ServiceConstants.sendAndRead(new byte[19], command.deviceRegisterData, new StatusHandler(22, command));
                                                        break;
                                                    }
                                                    // Types with no case end here and do nothing, so
                                                    // executeCommand returns the empty array set at the
                                                    // start.
                                                    default:
                                                        break;
                                                }
                                                break;
                                            }
                                        }

                                        break;
                                    }
                                }
                                // Every case under this default leaves through here, so only 21
                                // and 23 reach the shared raster path.
                                break handled;
                            }
                        }
                    }

                    // types 254, 21 and 23 print the command's bitmap as a raster image
                    this.bitmap = BitmapConverter.normalize(command.bitmap);
                    // Flattening happens after normalize and before conversion.
                    this.bitmap = BitmapUtils.flatten((Bitmap) this.bitmap);
                    this.data = toRasterBytes((Bitmap) this.bitmap);
                    ServiceConstants.printBytes((byte[]) this.data);
                } else {
                    Log2.info("IminPrintUtilsTH", "getClearPrint  ");
                    this.data = new byte[]{27, 64};
                    ServiceConstants.printBytes((byte[]) this.data);
                }
            } catch (Exception e) {
                // Exceptions are only logged. Execution continues to the removal below, so a
                // failing command is dropped and never retried.
                e.printStackTrace();
            }
        }
        // run only peeks the queue, so the command is removed here, after it has been handled;
        // removing it earlier would let a failure skip the removal.
        PrinterUtils.commandQueue.remove(command);
        // Clearing busy lets run's next loop pass take the next queued command.
        this.busy = false;
        return ((byte[]) this.data);
    }

    /**
     * Converts a bitmap to raster bytes using grayscale and error diffusion. A bitmap wider than
     * printWidth is first scaled and flattened, then desaturated through a ColorMatrix onto a new
     * canvas. Each pixel is then dithered to pure black or white, and the result is packed with
     * BitmapUtils.toRasterData(…, 98).
     */
    public static byte[] toDitheredRasterBytes(Bitmap bitmap0) {
        String tag = "IminPrintUtils_PrinterThread";
        Log2.debug(tag, "------>\u8fd4\u56de\u503c getBitmapByte2 3      " + bitmap0.getWidth());
        int targetWidth = ServiceConstants.printWidth;
        // Rounds the target width up to a multiple of 8, since each output byte covers 8 dots. For
        // example, a printWidth of 380 gives 384, and 384 stays 384.
        int widthDots = (targetWidth + 7) / 8 * 8;
        // Keeps the aspect ratio using integer division: an 800x600 source with a 384-dot width
        // gives 600*384/800 = 288 rows. A zero source width throws ArithmeticException here.
        int heightDots = bitmap0.getHeight() * widthDots / bitmap0.getWidth();
        // Only bitmaps wider than printWidth are scaled, and their width becomes the rounded
        // value, which can exceed printWidth by up to 7. Narrower bitmaps keep their size.
        Bitmap source = BitmapUtils.flatten(bitmap0.getWidth() > targetWidth ? BitmapUtils.scale(bitmap0, widthDots, heightDots) : bitmap0);
        int height = source.getHeight();
        Bitmap grayBitmap = Bitmap.createBitmap(source.getWidth(), height, source.getConfig());
        Canvas canvas = new Canvas(grayBitmap);
        Paint paint = new Paint();
        ColorMatrix colorMatrix = new ColorMatrix();
        colorMatrix.setSaturation(0.0F);
        paint.setColorFilter(new ColorMatrixColorFilter(colorMatrix));
        canvas.drawBitmap(source, 0.0F, 0.0F, paint);
        int width = grayBitmap.getWidth();
        int grayHeight = grayBitmap.getHeight();
        int size = width * grayHeight;
        int[] pixels = new int[size];
        grayBitmap.getPixels(pixels, 0, width, 0, 0, width, grayHeight);
        int[] grays = new int[size];
        for (int y = 0; y < grayHeight; y++) {
            for (int x = 0; x < width; x++) {
                int index = width * y + x;
                // After desaturation the red, green and blue channels are equal, so the red byte
                // alone serves as the 0 to 255 gray level.
                grays[index] = (pixels[index] & 0xFF0000) >> 16;
            }
        }

        // Floyd-Steinberg error diffusion to black and white
        for (int y = 0; y < grayHeight; y++) {
            for (int x = 0; x < width; x++) {
                int index = width * y + x;
                int gray = grays[index];
                // Levels from 128 up become white (-1 is opaque white), and the error left is gray
                // - 255, which is negative. Darker levels become opaque black, and the error is
                // the gray value itself. For example, 200 leaves -55 and 100 leaves 100.
                if (gray >= 128) {
                    pixels[index] = -1;
                    gray -= 255;
                } else {
                    pixels[index] = 0xFF000000;
                }

                int lastColumn = width - 1;
                // Interior pixels push their error right with weight 7/16, below with 5/16,
                // below-right with 1/16, and below-left with 3/16 when x > 0. With an error of
                // 100, below-right gains 100/16 = 6; with -55 it gains -3, because Java integer
                // division truncates toward zero.
                if (x < lastColumn && y < grayHeight - 1) {
                    index++;
                    grays[index] = PixelMath.mulDivAdd(gray, 7, 16, grays[index]);
                    int below = (y + 1) * width + x;
                    grays[below] = PixelMath.mulDivAdd(gray, 5, 16, grays[below]);
                    int belowRight = below + 1;
                    grays[belowRight] = gray / 16 + grays[belowRight];
                    if (x > 0) {
                        below--;
                        grays[below] = PixelMath.mulDivAdd(gray, 3, 16, grays[below]);
                    }
                } else if (x == lastColumn && y < grayHeight - 1) {
                    // On the last column only the pixel below receives error. In the last row, the
                    // branch after this one only pushes right. The bottom-right pixel passes no
                    // error on.
                    int below = (y + 1) * width + x;
                    grays[below] = PixelMath.mulDivAdd(gray, 5, 16, grays[below]);
                } else if (x < lastColumn && y == grayHeight - 1) {
                    index++;
                    grays[index] = PixelMath.mulDivAdd(gray, 7, 16, grays[index]);
                }
            }
        }

        Bitmap ditheredBitmap = Bitmap.createBitmap(width, grayHeight, grayBitmap.getConfig());
        ditheredBitmap.setPixels(pixels, 0, width, 0, 0, width, grayHeight);
        // Rounds the width up to whole bytes: 300 dots give 38 bytes per row, and the last byte
        // carries 4 padding bits.
        int bytesPerRow = ditheredBitmap.getWidth() % 8 == 0 ? ditheredBitmap.getWidth() / 8 : ditheredBitmap.getWidth() / 8 + 1;
        int rasterHeight = ditheredBitmap.getHeight();
        byte[] view = BitmapUtils.toRasterData(ditheredBitmap, 98);
        // The first 8 bytes are a header and the packed rows start at offset 8.
        byte[] rasterBytes = new byte[view.length + 8];
        rasterBytes[0] = 29;
        rasterBytes[1] = 118;
        rasterBytes[2] = 48;
        rasterBytes[3] = 0;
        // Width in bytes and height in rows are each written low byte first. For example, 600 rows
        // give 88 then 2, since 600 = 2*256 + 88.
        rasterBytes[4] = (byte) (bytesPerRow % 256);
        rasterBytes[5] = (byte) (bytesPerRow / 256);
        rasterBytes[6] = (byte) (rasterHeight % 256);
        rasterBytes[7] = (byte) (rasterHeight / 256);
        for (int i = 0; i < view.length; i++) {
            rasterBytes[i + 8] = view[i];
        }

        return rasterBytes;
    }

    /**
     * Converts a bitmap to raster bytes without any grayscale step. It applies the same width
     * rounding and aspect-preserving scale as the dithering converter, and leaves it to
     * BitmapUtils.toRasterData with argument 118 to decide which pixels print. The caller is
     * expected to have flattened the bitmap already.
     */
    public static byte[] toRasterBytes(Bitmap bitmap0) {
        String tag = "IminPrintUtils_PrinterThread";
        int printWidth = ServiceConstants.printWidth;
        Log2.debug(tag, PixelMath.builderOf(printWidth, "------>\u8fd4\u56de\u503c getBitmapByte newWidth ", "     ").append(bitmap0.getWidth()).toString());
        Log2.debug(tag, "------>\u8fd4\u56de\u503c getBitmapByte newWidth 3 " + printWidth + "     " + bitmap0.getWidth());
        int targetWidth = ServiceConstants.printWidth;
        int newWidth = (targetWidth + 7) / 8 * 8;
        int newHeight = bitmap0.getHeight() * newWidth / bitmap0.getWidth();
        // Bitmaps at or under printWidth are converted at their own size, so the header width then
        // reflects the bitmap, not the paper.
        if (bitmap0.getWidth() > targetWidth) {
            bitmap0 = BitmapUtils.scale(bitmap0, newWidth, newHeight);
        }

        // A width that is not a multiple of 8 needs one more byte per row; the header must match
        // what toRasterData produces, or the rows would shift.
        int bytesPerRow = bitmap0.getWidth() % 8 == 0 ? bitmap0.getWidth() / 8 : bitmap0.getWidth() / 8 + 1;
        int height = bitmap0.getHeight();
        byte[] view = BitmapUtils.toRasterData(bitmap0, 118);
        byte[] rasterBytes = new byte[view.length + 8];
        rasterBytes[0] = 29;
        rasterBytes[1] = 118;
        rasterBytes[2] = 48;
        rasterBytes[3] = 0;
        rasterBytes[4] = (byte) (bytesPerRow % 256);
        rasterBytes[5] = (byte) (bytesPerRow / 256);
        rasterBytes[6] = (byte) (height % 256);
        rasterBytes[7] = (byte) (height / 256);
        for (int i = 0; i < view.length; i++) {
            rasterBytes[i + 8] = view[i];
        }

        return rasterBytes;
    }

    /**
     * Produces the same header, scaling and toRasterData(…, 118) packing as toRasterBytes. Only
     * type 33 uses it, and that result goes to the result queue instead of the printer.
     */
    public static byte[] toRasterBytesPlain(Bitmap bitmap0) {
        String tag = "IminPrintUtils_PrinterThread";
        Log2.debug(tag, "------>\u8fd4\u56de\u503c getBitmapByte2 3      " + bitmap0.getWidth());
        int targetWidth = ServiceConstants.printWidth;
        int width = (targetWidth + 7) / 8 * 8;
        int height = bitmap0.getHeight() * width / bitmap0.getWidth();
        if (bitmap0.getWidth() > targetWidth) {
            bitmap0 = BitmapUtils.scale(bitmap0, width, height);
        }

        int bytesPerRow = bitmap0.getWidth() % 8 == 0 ? bitmap0.getWidth() / 8 : bitmap0.getWidth() / 8 + 1;
        int rasterHeight = bitmap0.getHeight();
        byte[] view = BitmapUtils.toRasterData(bitmap0, 118);
        byte[] rasterBytes = new byte[view.length + 8];
        rasterBytes[0] = 29;
        rasterBytes[1] = 118;
        rasterBytes[2] = 48;
        rasterBytes[3] = 0;
        rasterBytes[4] = (byte) (bytesPerRow % 256);
        rasterBytes[5] = (byte) (bytesPerRow / 256);
        rasterBytes[6] = (byte) (rasterHeight % 256);
        rasterBytes[7] = (byte) (rasterHeight / 256);
        for (int i = 0; i < view.length; i++) {
            rasterBytes[i + 8] = view[i];
        }

        return rasterBytes;
    }

    /**
     * Same scaling and header as toRasterBytes, but packs with toRasterData(…, 98), the argument
     * the dithering converter also uses. All text and column commands go through this converter.
     */
    public static byte[] toRasterBytesScaled(Bitmap bitmap0) {
        String tag = "IminPrintUtils_PrinterThread";
        Log2.debug(tag, "------>\u8fd4\u56de\u503c getBitmapByte2 3      " + bitmap0.getWidth());
        int targetWidth = ServiceConstants.printWidth;
        int newWidth = (targetWidth + 7) / 8 * 8;
        int newHeight = bitmap0.getHeight() * newWidth / bitmap0.getWidth();
        if (bitmap0.getWidth() > targetWidth) {
            bitmap0 = BitmapUtils.scale(bitmap0, newWidth, newHeight);
        }

        int bytesPerRow = bitmap0.getWidth() % 8 == 0 ? bitmap0.getWidth() / 8 : bitmap0.getWidth() / 8 + 1;
        int height = bitmap0.getHeight();
        byte[] view = BitmapUtils.toRasterData(bitmap0, 98);
        byte[] rasterBytes = new byte[view.length + 8];
        rasterBytes[0] = 29;
        rasterBytes[1] = 118;
        rasterBytes[2] = 48;
        rasterBytes[3] = 0;
        rasterBytes[4] = (byte) (bytesPerRow % 256);
        rasterBytes[5] = (byte) (bytesPerRow / 256);
        rasterBytes[6] = (byte) (height % 256);
        rasterBytes[7] = (byte) (height / 256);
        for (int i = 0; i < view.length; i++) {
            rasterBytes[i + 8] = view[i];
        }

        return rasterBytes;
    }

    /**
     * Packs pixels by hand instead of calling toRasterData. Any pixel whose signed ARGB int is
     * below -1 becomes a dot. Pixels with alpha below 0x80 are non-negative ints and so never
     * print.
     */
    public static byte[] toThresholdRasterBytes(Bitmap bitmap0) {
        String tag = "IminPrintUtils_PrinterThread";
        Log2.debug(tag, "------>\u8fd4\u56de\u503c getBitmapByte1 3      " + bitmap0.getWidth());
        int targetWidth = ServiceConstants.printWidth;
        // Scales with Bitmap.createScaledBitmap and filtering on, rather than BitmapUtils.scale,
        // and only when the bitmap is wider than printWidth.
        if (bitmap0.getWidth() > targetWidth) {
            int newWidth = (targetWidth + 7) / 8 * 8;
            int newHeight = bitmap0.getHeight() * newWidth / bitmap0.getWidth();
            Log2.debug(tag, PixelMath.builderOf(targetWidth, "------>\u8fd4\u56de\u503c getBitmapByte newWidth 2  ", "     ").append(bitmap0.getWidth()).toString());
            bitmap0 = Bitmap.createScaledBitmap(bitmap0, newWidth, newHeight, true);
        }

        int width = bitmap0.getWidth();
        int height = bitmap0.getHeight();
        int[] pixels = new int[width * height];
        bitmap0.getPixels(pixels, 0, width, 0, 0, width, height);
        // For example, a width of 10 gives 1 full byte plus a remainder of 2, so 2 bytes per row;
        // a width of 384 gives 48 bytes with no remainder.
        int bytesPerRow = width / 8;
        int remainder = width % 8;
        if (remainder > 0) {
            bytesPerRow++;
        }

        byte[] rasterBytes = new byte[bytesPerRow * height + 8];
        rasterBytes[0] = 29;
        rasterBytes[1] = 118;
        rasterBytes[2] = 48;
        rasterBytes[3] = 0;
        // Casting to byte keeps the low 8 bits and the shift gives the high byte, which is the
        // same low-then-high order the other converters get with % 256 and / 256.
        rasterBytes[4] = (byte) bytesPerRow;
        rasterBytes[5] = (byte) (bytesPerRow >> 8);
        rasterBytes[6] = (byte) height;
        rasterBytes[7] = (byte) (height >> 8);
        int pixelIndex = 0;
        int outIndex = 8;
        for (int row = 0; row < height; row++) {
            // every pixel that is not pure white becomes a printed dot
            for (int column = 0; column < bytesPerRow - 1; column++) {
                // The leftmost pixel of each group lands in the high bit (128) and the eighth in
                // the low bit (1). pixelIndex moves 8 pixels per byte, so it stays aligned only if
                // each row is packed exactly.
                int bits = pixels[pixelIndex] < -1 ? 128 : 0;
                if (pixels[pixelIndex + 1] < -1) {
                    bits += 64;
                }

                if (pixels[pixelIndex + 2] < -1) {
                    bits += 32;
                }

                if (pixels[pixelIndex + 3] < -1) {
                    bits += 16;
                }

                if (pixels[pixelIndex + 4] < -1) {
                    bits += 8;
                }

                if (pixels[pixelIndex + 5] < -1) {
                    bits += 4;
                }

                if (pixels[pixelIndex + 6] < -1) {
                    bits += 2;
                }

                if (pixels[pixelIndex + 7] < -1) {
                    bits += 1;
                }

                pixelIndex += 8;
                rasterBytes[outIndex] = (byte) bits;
                outIndex++;
            }

            // The last byte of each row is packed separately. With no remainder, the loop runs bit
            // from 8 down to 1 and fills all 8 bits. With a remainder, only that many pixels are
            // read, and they go into the top bits; with remainder 2, pixels 8 and 9 of a 10-wide
            // row set bits 128 and 64.
            int lastBits = 0;
            if (remainder == 0) {
                int bit = 8;
                while (bit > remainder) {
                    if (pixels[pixelIndex] < -1) {
                        lastBits += 1 << (bit - 1);
                    }

                    bit--;
                    pixelIndex++;
                }
            } else {
                int bit = 0;
                while (bit < remainder) {
                    if (pixels[pixelIndex] < -1) {
                        lastBits += 1 << (7 - bit);
                    }

                    bit++;
                    pixelIndex++;
                }
            }

            // Each row ends with exactly one trailing byte, so bytesPerRow bytes per row and
            // bytesPerRow * height + 8 in total match the array size.
            rasterBytes[outIndex] = (byte) lastBits;
            outIndex++;
        }

        return rasterBytes;
    }

    @Override
    public final void run() {
        // Mode 0 loops until PrinterService names another PrinterThread, so that one thread alone
        // takes the queue, and never reaches default; any mode other than 0 takes the executor path.
        switch (this.mode) {
            case 0:
                // Android allows only one Looper.prepare per thread; a second call on the same
                // thread throws, so mode 0 must start on a thread that has no Looper yet.
                Looper.prepare();
                // Checked on every pass; once PrinterService names a different PrinterThread, this
                // loop exits and run returns.
                while (PrinterService.getInstance().printerThread == this) {
                    try {
                        try {
                            // While busy is true no new command is taken. executeCommand runs on
                            // this same thread and clears busy before returning, so the next pass
                            // can continue.
                            if (!this.busy) {
                                if (PrinterUtils.commandQueue != null && PrinterUtils.commandQueue.size() > 0) {
                                    // The queue is only peeked here. executeCommand removes the
                                    // command when it is done, so the queue keeps its order and
                                    // the head stays in place while it is being handled.
                                    PrintCommand pCommand = (PrintCommand) PrinterUtils.commandQueue.peek();
                                    if (pCommand != null) {
                                        this.busy = true;
                                        executeCommand(pCommand);
                                    }
                                } else {
                                    // An empty or null queue is polled again after about 50 ms
                                    // plus the 2 ms and 10 ms sleeps that follow.
                                    SystemClock.sleep(50L);
                                }

                                SystemClock.sleep(2L);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    SystemClock.sleep(10L);
                }
                return;
            default: {
                // The task code 26 and this instance are wrapped together; the executor stored in
                // bitmap by the mode 1 constructor runs it.
                ExecutorTask task = new ExecutorTask(26, this);
                ((TaskExecutor) this.bitmap).execute(task);
                return;
            }
        }
    }

    /**
     * Mode 1 instance; run only passes itself to the executor and never reads the command queue.
     */
    public PrinterThread(PrinterConnection connection, TaskExecutor executor) {
        this.mode = 1;
        this.data = connection;
        this.busy = false;
        this.bitmap = executor;
    }
}
