/*
 * Starts the SDK through the PrinterUtils constructor on a USB printer attached with permission,
 * then reads what the USB connection sent. It checks the constructor's ESC @, a double QR code
 * built from the instance's settings, and that disabling the printer holds queued bytes until it
 * is enabled again.
 */
package app.printer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;

import printer.usb.UsbPrinter;
import testsupport.UsbPrinters;
import util.AppContextHolder;
import util.AppGlobals;

/** The SDK started by its constructor on a USB printer, and the calls that need an instance. */
@RunWith(RobolectricTestRunner.class)
public class PrinterUtilsInstanceTest {

    @Test
    public void startsOnUsbAndPrintsWhatItsInstanceHolds() throws Exception {
        AppGlobals.contextHolder = new AppContextHolder(RuntimeEnvironment.getApplication());
        UsbPrinters.attach(UsbPrinters.device(1305, 8211, 0, "Printer 80"), true);
        PrinterUtils printer = new PrinterUtils();
        InputStream sent = shadowOf(UsbPrinter.getInstance().connection).getOutgoingDataStream();
        // The constructor's ESC @ is read off first so the later reads line up with the QR bytes.
        assertArrayEquals(new byte[]{27, 64}, UsbPrinters.read(sent, 2));

        printer.setFirstQrSize(20);
        printer.setFirstQrAlignment(5);
        printer.setSecondQrMargin(41);
        printer.printDoubleQrCode("A", "BC");
        // The size, alignment and margin set just above shape the header bytes ahead of each
        // code's data, "A" and then "BC".
        assertArrayEquals(new byte[]{0x1f, 0x51, 2, 4, 0, 32, 0, 1, 0, 0, 'A', 0, -64, 0, 2, 0, 0, 'B', 'C'},
                UsbPrinters.read(sent, 19));

        // While the printer is disabled its bytes wait; cleared ones never go out.
        printer.setPrinterEnabled(false);
        PrinterUtils.printLineFeed();
        // The sleep gives any writer time to send; an empty stream shows the line feed was held.
        Thread.sleep(300);
        assertEquals(0, sent.available());
        PrinterUtils.clearTransPrintBuffer();
        PrinterUtils.printAndFeedPaper(5);
        printer.setPrinterEnabled(true);
        assertArrayEquals(new byte[]{27, 74, 5}, UsbPrinters.read(sent, 3));
        // After the feed command nothing else arrives, so the line feed cleared while disabled is
        // gone for good.
        Thread.sleep(100);
        assertEquals(0, sent.available());
    }
}
