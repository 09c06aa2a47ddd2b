/*
 * Runs the built-in SDK against a serial port whose device path, taken from the
 * printer.serialDevice system property, is a temporary file. Whatever the SDK writes shows up as
 * the file's bytes. Bytes the test appends to the file act as the printer's answers.
 */
package app.printer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;

import printer.PrinterService;
import serial.SerialPortManager;
import util.AppContextHolder;
import util.AppGlobals;

/** The built-in printer SDK on a serial port: the port's device file is a plain file here. */
@RunWith(RobolectricTestRunner.class)
public class PrinterUtilsSerialTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** Waits, ten seconds at most, until the device file holds count bytes, and returns them. */
    private static byte[] await(File device, int count) throws Exception {
        // Polls the file size every 10 ms; on timeout it returns whatever is there, so the
        // caller's assertion reports the shortfall.
        long end = System.currentTimeMillis() + 10_000;
        while (device.length() < count && System.currentTimeMillis() < end) Thread.sleep(10);
        return Files.readAllBytes(device.toPath());
    }

    /** Starts the SDK on a serial port whose device is a new file, and returns the file. */
    private File start() throws Exception {
        File device = folder.newFile("ttyS4");
        System.setProperty("printer.serialDevice", device.getPath());
        AppGlobals.contextHolder = new AppContextHolder(RuntimeEnvironment.getApplication());
        // What an earlier test left: its status and its open port.
        PrinterUtils.setPrinterStatus(-1);
        PrinterService.closePrinter();
        PrinterUtils.initPrinter(PrinterServiceProxy.SPI);
        return device;
    }

    @Test
    public void printsToTheSerialDeviceAndReadsItsStatus() throws Exception {
        File device = start();
        PrinterUtils.sendRawData("1B40");
        PrinterUtils.printText("Hi");
        byte[] printed = await(device, 12);
        // ESC @ comes from sendRawData, then the text as a GS v 0 raster of 72 bytes per row;
        // bytes 8 and 9 hold the row count, low byte first.
        assertArrayEquals(new byte[]{27, 64, 29, 118, 48, 0, 72, 0}, Arrays.copyOf(printed, 8));

        // Waits for the whole raster before replying: 2 + 8 header bytes plus 72 per row, so 40
        // rows make 2890 bytes.
        await(device, 2 + 8 + 72 * ((printed[8] & 0xFF) | (printed[9] & 0xFF) << 8));
        // The printer answers: out of paper.
        try (FileOutputStream reply = new FileOutputStream(device, true)) {
            reply.write(0x20);
        }
        long end = System.currentTimeMillis() + 10_000;
        // The answer may not be read at once, so the loop polls until the appended 0x20 comes back
        // as 7 or ten seconds pass.
        while (PrinterUtils.readPrinterStatus(PrinterServiceProxy.SPI) != 7 && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        assertEquals(7, PrinterUtils.readPrinterStatus(PrinterServiceProxy.SPI));
    }

    @Test
    public void reopensThePortOnASecondStartAndWhenEnabled() throws Exception {
        File device = start();
        Object port = SerialPortManager.getInstance().serialPort;
        // A second init keeps the open port.
        PrinterUtils.initPrinter(PrinterServiceProxy.SPI);
        // Getting the same port object back shows that init did not reopen it.
        assertEquals(port, SerialPortManager.getInstance().serialPort);

        // The constructor closes and reopens it, and writes its init bytes through the command buffer.
        PrinterUtils printer = new PrinterUtils();
        // One ESC @ comes from initPrinter, the other from the constructor.
        assertArrayEquals(new byte[]{27, 64, 27, 64}, await(device, 4));
        assertNotSame(port, SerialPortManager.getInstance().serialPort);

        printer.setPrinterEnabled(false);
        PrinterUtils.printLineFeed();
        Thread.sleep(300);
        // The file stays at 4 bytes because the line feed waits while the printer is disabled.
        assertEquals(4, device.length());
        printer.setPrinterEnabled(true);
        // Enabling sends the held line feed (10) after the two init commands.
        assertArrayEquals(new byte[]{27, 64, 27, 64, 10}, await(device, 5));
    }
}
