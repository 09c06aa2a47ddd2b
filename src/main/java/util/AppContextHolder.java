/*
 * Keeps the application Context and gives the rest of the SDK static shortcuts. These are the
 * device model from Build, byte writes through PrinterService, and text drawn as a bitmap by the
 * shared ServiceConstants instance, whose text paint prepare creates.
 */
package util;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.text.TextPaint;

import device.PrinterDevice;

import printer.PrinterService;
import printer.ServiceConstants;

/**
 * Holds the application Context for the printer SDK. The SDK's caller hands it in, as
 * {@code AppGlobals.contextHolder = new AppContextHolder(context)}, before the first PrinterUtils
 * call.
 */
public final class AppContextHolder {

    public final Context context;

    public AppContextHolder(Context context) {
        this.context = context;
    }

    /** The model name of the device the SDK runs on. */
    public static String getModel() {
        return Build.MODEL;
    }

    /** Queues bytes for the printer. */
    public static void writeBytes(byte[] bytes) {
        PrinterService.writeData(bytes);
    }

    /** Makes sure the text paint exists before text is drawn. */
    public static void prepare() {
        ServiceConstants service = ServiceConstants.getInstance();
        // Creates the paint only when none exists, so repeated calls keep the first paint and any
        // settings made on it.
        if (service.textPaint == null) service.textPaint = new TextPaint();
    }

    /** Draws text as a bitmap of the given width in dots (the print width where it is 0). */
    public static Bitmap drawText(int width, String text) {
        return ServiceConstants.getInstance().createTextBitmap(0, text, width);
    }

    /** Draws text for a device: as {@link #drawText}, in the device's print width where it has one. */
    public static Bitmap drawTextForDevice(int width, String text, PrinterDevice device) {
        // A device with a positive print width wins over the width passed in: for the 58 mm
        // device, width 200 still draws 384 dots wide. A null device, or one whose width is 0,
        // keeps the argument.
        return drawText(device != null && device.printWidth > 0 ? device.printWidth : width, text);
    }
}
