/*
 * Prints through the built-in printer SDK and dumps the bytes that reach the printer. The
 * application Context goes into AppGlobals first, then a USB printer is attached, unless the SPI
 * port is chosen. After that come the PrinterUtils calls. The bytes are then read back, from
 * Robolectric's outgoing USB stream or from the serial device file, and printed in hex, 32 to a
 * line.
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import app.printer.PrinterServiceProxy;
import app.printer.PrinterUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import printer.usb.UsbPrinter;
import testsupport.UsbPrinters;
import util.AppContextHolder;
import util.AppGlobals;

/**
 * The built-in printer SDK's example: hands the SDK the application Context, starts it on a USB
 * printer (Robolectric's USB shadows are the device), prints, and shows in hex what reached the
 * printer. With -Dexample.port=SPI it prints to the serial port's device file
 * (-Dprinter.serialDevice) instead.
 */
@RunWith(RobolectricTestRunner.class)
public class SdkExample {

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Set before initPrinter and every print call, since the SDK reaches the Context through
        // AppGlobals.contextHolder.
        AppGlobals.contextHolder = new AppContextHolder(app);
        boolean serial = "SPI".equals(System.getProperty("example.port"));
        // The USB device is attached only in USB mode, so that initPrinter finds it; SPI mode
        // needs no device.
        if (!serial) UsbPrinters.attach(UsbPrinters.device(1305, 8211, 0, "Printer 80"), true);
        PrinterUtils.initPrinter(serial ? PrinterServiceProxy.SPI : PrinterServiceProxy.USB);
        PrinterUtils.setAlignment(1);
        PrinterUtils.printText("Receipt");
        PrinterUtils.printBarCode(8, "12345");
        PrinterUtils.printQrCode("https://example.com");
        PrinterUtils.printAndFeedPaper(60);
        PrinterUtils.partialCut();

        byte[] received;
        if (serial) {
            // A fixed one-second wait lets the print thread write to the device file; nothing
            // checks that the writing has finished before the file is read.
            Thread.sleep(1000);
            received = Files.readAllBytes(new File(System.getProperty("printer.serialDevice")).toPath());
        } else {
            InputStream sent = shadowOf(UsbPrinter.getInstance().connection).getOutgoingDataStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Reads byte by byte for as long as bytes keep coming. quiet is reset on every byte,
            // so the loop ends only after 3000 ms pass with nothing new.
            for (long quiet = System.currentTimeMillis(); System.currentTimeMillis() - quiet < 3000; ) {
                if (sent.available() > 0) {
                    out.write(sent.read());
                    quiet = System.currentTimeMillis();
                }
            }
            received = out.toByteArray();
        }
        StringBuilder hex = new StringBuilder();
        // %02x on a Byte adds 256 to a negative value, so -1 prints as ff. Index 31, 63 and so on
        // ends a line, which gives 32 bytes to a row.
        for (int i = 0; i < received.length; i++) hex.append(String.format(i % 32 == 31 ? "%02x%n" : "%02x ", received[i]));
        System.out.println("the printer received " + received.length + " bytes:\n" + hex);
    }
}
