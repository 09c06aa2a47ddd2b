/*
 * Drives the static PrinterUtils API against a Robolectric USB printer and checks the exact bytes
 * read from the shadow connection's outgoing stream. It covers text and inverted text as rasters,
 * barcode and QR commands with their settings and out-of-range values, column text, bitmaps with
 * alignment, raw hex data, status decoding, and how UsbPrinter picks, asks permission for, loses
 * and regains a device.
 */
package app.printer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import printer.PrinterService;
import printer.usb.UsbPrinter;
import testsupport.Raster;
import testsupport.UsbPrinters;
import util.AppContextHolder;
import util.AppGlobals;

/** The built-in printer SDK on a USB printer: from the PrinterUtils call to the bytes the device got. */
@RunWith(RobolectricTestRunner.class)
public class PrinterUtilsUsbTest {
    private Application app;
    private InputStream sent;

    @Before
    public void start() throws Exception {
        app = RuntimeEnvironment.getApplication();
        AppGlobals.contextHolder = new AppContextHolder(app);
        // Dropping the singleton makes the printer get set up again for the device attached below,
        // rather than kept from an earlier test.
        UsbPrinter.instance = null;
        PrinterUtils.setPrinterStatus(-1);
        UsbPrinters.attach(UsbPrinters.device(1305, 8211, 0, "Printer 80"), true);
        PrinterUtils.initPrinter(PrinterServiceProxy.USB);
        sent = shadowOf(UsbPrinter.getInstance().connection).getOutgoingDataStream();
        // Consuming initPrinter's ESC @ here leaves each test's stream starting at its own bytes.
        assertArrayEquals(new byte[]{27, 64}, UsbPrinters.read(sent, 2));
    }

    /**
     * A white bitmap whose left width / 2 columns are black; 16 wide gives rows of bytes 0xFF,
     * 0x00.
     */
    private static Bitmap leftHalfBlack(int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width / 2; x++) bitmap.setPixel(x, y, Color.BLACK);
        }
        return bitmap;
    }

    @Test
    public void printsTextWithItsSettings() throws Exception {
        PrinterUtils.setPageFormat(1);
        PrinterUtils.setTextWidth(0);
        PrinterUtils.setAlignment(1);
        PrinterUtils.setTextSize(40);
        PrinterUtils.setTextTypeface(Typeface.DEFAULT_BOLD);
        PrinterUtils.setTextLineSpacing(0);
        PrinterUtils.printText("Hi");
        Raster text = Raster.read(sent);
        // Page format 1 prints 48 bytes per row, which is 384 dots, the 58 mm width.
        assertEquals(48, text.bytesPerRow);
        assertTrue(text.rows >= 40);
        // Centered text lands around dot 192, the middle of 384, with ink from 160 to 224 and none
        // in either outer band.
        assertTrue(text.anyDot(160, 224));
        assertFalse(text.anyDot(0, 120));
        assertFalse(text.anyDot(264, 384));

        PrinterUtils.setAlignment(0);
        PrinterUtils.printAntiWhiteText("Hi");
        Raster inverted = Raster.read(sent);
        // Inverted text inks the background too, so the last dot of the first row and the first
        // dot of the last row are set, even with left alignment.
        assertTrue(inverted.dot(383, 0));
        assertTrue(inverted.dot(0, inverted.rows - 1));
        // The page format is shared static state; resetting it keeps later tests at the 576-dot
        // width.
        PrinterUtils.setPageFormat(0);
    }

    @Test
    public void printsCodes() throws Exception {
        PrinterUtils.setBarCodeWidth(3);
        PrinterUtils.setBarCodeHeight(80);
        PrinterUtils.setBarCodeContentPrintPos(2);
        PrinterUtils.printBarCode(8, "123");
        PrinterUtils.printBarCodeAligned("42", 2, 1);
        // GS w 3, GS h 80 and GS H 2 carry the settings. Type 8 goes out as GS k 73 with "{B"
        // before the data, so the length byte is 5. The aligned call wraps GS k 67 in ESC a 1 and
        // ESC a 0.
        assertArrayEquals(new byte[]{29, 119, 3, 29, 104, 80, 29, 72, 2, 29, 107, 73, 5, '{', 'B', '1', '2', '3',
                27, 97, 1, 29, 107, 67, 2, '4', '2', 27, 97, 0}, UsbPrinters.read(sent, 30));

        PrinterUtils.setQrCodeSize(6);
        PrinterUtils.setQrCodeErrorCorrectionLevel(49);
        PrinterUtils.printQrCodeAligned(2, "QR");
        // GS ( k sets module size 6 and error level 49. ESC a 2 then wraps storing "QR" (length 5:
        // two data bytes plus three) and printing it.
        assertArrayEquals(new byte[]{29, 40, 107, 3, 0, 49, 67, 6, 29, 40, 107, 3, 0, 49, 69, 49, 27, 97, 2,
                29, 40, 107, 5, 0, 49, 80, 48, 'Q', 'R', 29, 40, 107, 3, 0, 49, 81, 48, 27, 97, 0}, UsbPrinters.read(sent, 40));
    }

    @Test
    public void codeSettingsAreClamped() throws Exception {
        PrinterUtils.setBarCodeWidth(9);
        PrinterUtils.setBarCodeHeight(250);
        PrinterUtils.setBarCodeHeight(0);
        PrinterUtils.setBarCodeContentPrintPos(7);
        PrinterUtils.setQrCodeSize(20);
        PrinterUtils.setQrCodeErrorCorrectionLevel(99);
        PrinterUtils.printAndFeedPaper(300);
        PrinterUtils.setLeftMargin(300);
        PrinterUtils.printBarCode(12, "123");
        PrinterUtils.printQrCode("null");
        PrinterUtils.printText("");
        PrinterUtils.partialCut();
        // Width 9 goes out as 1, height 250 as 247 and height 0 as 70, HRI position 7 as 0, QR
        // size 20 as 1 and level 99 as 48. A 300-dot feed becomes ESC J 100, and margin 300 is
        // sent as 44, 1, low byte first. Barcode type 12, the QR text "null" and empty text send
        // nothing, so GS V 1 follows directly.
        assertArrayEquals(new byte[]{29, 119, 1, 29, 104, (byte) 247, 29, 104, 70, 29, 72, 0, 29, 40, 107, 3, 0, 49, 67, 1,
                29, 40, 107, 3, 0, 49, 69, 48, 27, 74, 100, 29, 76, 44, 1, 29, 86, 1}, UsbPrinters.read(sent, 38));
    }

    @Test
    public void printsColumnsAndRefusesWrongLengths() throws Exception {
        // The alignment array has one entry for two texts, so this call prints nothing; otherwise
        // the raster read below would be its output.
        PrinterUtils.printColumnsText(new String[]{"A", "B"}, new int[]{1, 1}, new int[]{0}, new int[]{0, 0});
        PrinterUtils.printColumnsText(new String[]{"A", "B"}, new int[]{1, 1}, new int[]{0, 2}, new int[]{0, 0});
        Raster columns = Raster.read(sent);
        assertEquals(72, columns.bytesPerRow);
        assertTrue(columns.anyDot(0, 60));
        assertFalse(columns.anyDot(100, 476));
        // At the default 72 bytes per row, widths 1 and 1 with alignments 0 and 2 put A at the
        // left edge and B at the right edge of 576 dots.
        assertTrue(columns.anyDot(516, 576));
    }

    @Test
    public void printsBitmaps() throws Exception {
        Bitmap bitmap = leftHalfBlack(16, 3);
        PrinterUtils.printSingleBitmap(bitmap);
        Raster single = Raster.read(sent);
        assertEquals(2, single.bytesPerRow);
        // Each of the three rows is 0xFF, 0x00, because the black left half fills the high 8 dots.
        assertArrayEquals(new byte[]{-1, 0, -1, 0, -1, 0}, single.dots);

        PrinterUtils.printSingleBitmapAligned(bitmap, 2);
        assertArrayEquals(new byte[]{27, 97, 2}, UsbPrinters.read(sent, 3));
        assertArrayEquals(new byte[]{-1, 0, -1, 0, -1, 0}, Raster.read(sent).dots);
        assertArrayEquals(new byte[]{27, 97, 0}, UsbPrinters.read(sent, 3));

        PrinterUtils.printMultiBitmap(1, new ArrayList<>(List.of(bitmap, leftHalfBlack(8, 1))));
        assertArrayEquals(new byte[]{27, 97, 1}, UsbPrinters.read(sent, 3));
        assertEquals(3, Raster.read(sent).rows);
        // Each bitmap is its own raster under one alignment: the 8-wide one is a single row, with
        // its left four dots giving 0xF0.
        assertArrayEquals(new byte[]{-16}, Raster.read(sent).dots);
        assertArrayEquals(new byte[]{27, 97, 0}, UsbPrinters.read(sent, 3));
    }

    @Test
    public void sendsRawDataAndPaperCommands() throws Exception {
        // Lowercase hex works: "1b4a10" becomes ESC J 16.
        PrinterUtils.sendRawData("1b4a10");
        PrinterUtils.printLineFeed();
        PrinterUtils.setPrintDensity(1);
        assertArrayEquals(new byte[]{27, 74, 16, 10}, UsbPrinters.read(sent, 4));
        assertEquals(1, PrinterService.printDensity);
    }

    @Test
    public void readsThePrinterStatus() throws Exception {
        // Robolectric's device takes a read as a write of the read buffer, which is drained here,
        // and answers a status byte of 0.
        Thread drain = new Thread(() -> {
            try {
                while (sent.read() >= 0) { }
            } catch (Exception ignored) {
            }
        });
        drain.setDaemon(true);
        drain.start();
        assertEquals(0, PrinterUtils.readPrinterStatus(PrinterServiceProxy.USB));
        // On the Swift model the status is the second byte, and 0 there gives no status.
        PrinterService.getInstance().model = "Swift 1";
        try {
            assertEquals(-1, PrinterUtils.readPrinterStatus(PrinterServiceProxy.USB));
        } finally {
            // The model is shared, and the finally keeps "Swift 1" from reaching later tests.
            PrinterService.getInstance().model = null;
        }
    }

    @Test
    public void decodesThePrinterStatusByte() {
        // The decoder is static and needs no device, so plain bytes are checked directly.
        assertEquals(0, PrinterService.common_experience_msg((byte) 0x12));
        assertEquals(3, PrinterService.common_experience_msg((byte) 0x24));
        assertEquals(7, PrinterService.common_experience_msg((byte) 0x60));
        assertEquals(8, PrinterService.common_experience_msg((byte) 0x08));
        assertEquals(99, PrinterService.common_experience_msg((byte) 0x40));
    }

    @Test
    public void takesOnlyTheDevicesTheFilterAllows() {
        // A separate UsbPrinter on the same app opens the known printer attached in setup.
        UsbPrinter printer = new UsbPrinter(app);
        printer.initPrinter();
        assertTrue(printer.opened);
        printer.close();

        PrinterService.getInstance().onlyKnownPrinters = false;
        try {
            printer.initPrinter();
            // With the filter off, the printer attached in setup is no longer opened.
            assertFalse(printer.opened);
            // This printer names its class on its interface, not on the device.
            UsbPrinters.attach(UsbPrinters.device(4070, 33054, 0, "Other printer"), true);
            printer.initPrinter();
            assertTrue(printer.opened);
            assertEquals(4070, UsbPrinter.vendorId);
        } finally {
            // The filter flag is shared, so it is restored even when an assertion fails.
            PrinterService.getInstance().onlyKnownPrinters = true;
        }
    }

    @Test
    public void asksForPermissionAndConnectsWhenGranted() {
        UsbManager manager = (UsbManager) app.getSystemService(UsbManager.class);
        UsbDevice device = UsbPrinters.device(14569, 4749, 0, "Printer 58");
        // Removes the printer attached in setup, leaving the 58 mm device as the only one.
        shadowOf(manager).removeUsbDevice(manager.getDeviceList().values().iterator().next());
        UsbPrinters.attach(device, false);
        UsbPrinter printer = UsbPrinter.getInstance();
        // Closes the connection that setup opened, so initPrinter has to find the new device.
        printer.close();
        printer.initPrinter();
        // Permission was not granted, so nothing opens yet.
        assertFalse(printer.opened);

        UsbPrinters.attach(device, true);
        app.sendBroadcast(new Intent("com.android.example.USB_PERMISSION")
                .putExtra(UsbManager.EXTRA_DEVICE, device).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
        // Idling the main looper delivers the queued broadcast before the checks run.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(printer.opened);
        assertTrue(UsbPrinter.isModel58());

        // Another device detaching leaves the printer open; the printer's own detach closes it.
        Intent detached = new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED);
        app.sendBroadcast(new Intent(detached).putExtra(UsbManager.EXTRA_DEVICE, UsbPrinters.device(1133, 49948, 3, "Keyboard")));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(printer.opened);
        app.sendBroadcast(detached.putExtra(UsbManager.EXTRA_DEVICE, device));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(printer.opened);
        // An attach broadcast with no device extra is enough to reopen the printer.
        app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(printer.opened);
    }
}
