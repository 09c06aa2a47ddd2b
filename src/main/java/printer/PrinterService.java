/*
 * Keeps the built-in printer's connection as static state shared by the SDK's threads.
 * startThreads opens the port that connectType names and starts the print, status, read and
 * printer threads. writeData queues bytes in data, and PrintThread takes them from there.
 * closePrinter waits for serial bytes to drain, closes the port and marks printerState as not
 * open. isPrinterBusy counts both data and pendingWrites, so bytes taken but not yet written still
 * count as busy. common_experience_msg turns a status byte into the SDK's status number.
 */
package printer;

import app.printer.PrinterServiceProxy;

import common.SerialPortSync;

import monitor.PrinterStatusThread;
import monitor.UsbReadThread;

import printer.usb.UsbPrinter;

import serial.SerialPortManager;

import util.AppContextHolder;
import util.ThreadManager;

import java.util.concurrent.LinkedBlockingQueue;

/**
 * The built-in printer's port and its threads. Bytes for the printer wait in {@link #data} until
 * PrintThread takes them; one that the port has not yet taken is held in {@link #pendingWrites}.
 */
public final class PrinterService {

    /**
     * Created once with the class; getInstance always returns this object.
     */
    private static final PrinterService instance = new PrinterService();

    /** The port in use: a PrinterServiceProxy value. */
    public static int connectType = PrinterServiceProxy.USB.value;
    /** -1 while the port is not open, 0 once it is. */
    public static int printerState = -1;
    /**
     * Created by startThreads in USB mode and used by PrintThread for writes.
     */
    public static UsbPrinter usbPrinter;
    public static int printDensity;
    public static final LinkedBlockingQueue<byte[]> data = new LinkedBlockingQueue<>();
    public static final LinkedBlockingQueue<byte[]> pendingWrites = new LinkedBlockingQueue<>();

    public PrinterThread printerThread;
    public PrintThread printThread;
    public PrinterStatusThread statusThread;
    public UsbReadThread readThread;
    public String model;
    /**
     * Checked by PrintThread before each write; while it is false, queued bytes stay held.
     */
    public boolean printerEnabled = true;
    /** With true (the default), UsbPrinter takes only the printers whose vendor and product ids it knows; with false, any other printer-class device. */
    public boolean onlyKnownPrinters = true;

    public static PrinterService getInstance() {
        return instance;
    }

    /** Marks the port as not open, so the next init opens it again. */
    public void reset() {
        // Writes to printerState are synchronized on the class.
        synchronized (PrinterService.class) {
            printerState = -1;
        }
    }

    public boolean isSerialMode() {
        return connectType == PrinterServiceProxy.SPI.value;
    }

    /** Closes the port of the current connect type; queued serial bytes are written first. */
    public static void closePrinter() {
        if (connectType == PrinterServiceProxy.SPI.value) {
            SerialPortManager manager = SerialPortManager.getInstance();
            // The drain wait comes before the close, so bytes still queued for the port get up to
            // two seconds to go out.
            SerialPortSync.sync();
            if (manager.serialPort != null) {
                manager.serialPort.close();
                // Clearing serialPort and opened lets the next startThreads open the port again.
                manager.serialPort = null;
            }
            manager.opened = false;
        } else if (usbPrinter != null) {
            usbPrinter.close();
        }
        synchronized (PrinterService.class) {
            printerState = -1;
        }
    }

    /** Opens the port of the current connect type where it is closed, and starts the threads that are not running. */
    public void startThreads() {
        if (isSerialMode()) {
            // A serial port that is already open is reused; a USB printer is created only once but
            // has initPrinter called on every start.
            if (!SerialPortManager.getInstance().opened) SerialPortManager.getInstance().openSerialPort();
        } else {
            if (usbPrinter == null) usbPrinter = UsbPrinter.getInstance();
            usbPrinter.initPrinter();
        }
        ThreadManager threads = ThreadManager.getInstance();
        // The print and status threads are replaced when their running flag has been cleared,
        // while the read and printer threads are started only when there is none.
        if (printThread == null || !printThread.running) {
            printThread = new PrintThread();
            threads.startThread(printThread, "PrintThread");
        }
        if (statusThread == null || !statusThread.running) {
            statusThread = new PrinterStatusThread();
            threads.startThread(statusThread, "PrinterStatusThread");
        }
        if (readThread == null) {
            readThread = new UsbReadThread();
            threads.startThread(readThread, "ReadThread");
        }
        if (printerThread == null) {
            printerThread = new PrinterThread();
            threads.startThread(printerThread, "PrinterThread");
        }
    }

    /** Queues bytes for the printer; an empty array is dropped. */
    public static void writeData(byte[] bytes) {
        // Null and empty arrays are dropped, so PrintThread never gets an empty write.
        if (bytes != null && bytes.length > 0) data.offer(bytes);
    }

    /** True while bytes wait for the port. */
    public static boolean isPrinterBusy() {
        return !data.isEmpty() || !pendingWrites.isEmpty();
    }

    public String getModelName() {
        // A model set on this object wins; otherwise the model comes from AppContextHolder.
        return model != null ? model : AppContextHolder.getModel();
    }

    /**
     * The SDK's status number for the printer's status byte:
     * 0 ready (no bit below set); 3 cover open (0x04); 7 out of paper (0x20);
     * 8 paper near its end (0x08); 99 any other error (0x40).
     */
    public static int common_experience_msg(byte status) {
        // The bits are tested in a fixed order and the first match decides. 0x28 gives 7, because
        // 0x20 is tested before 0x08; 0x24 gives 3; and a byte such as 0x01, with none of the four
        // bits set, gives 0.
        if ((status & 0x04) != 0) return 3;
        if ((status & 0x20) != 0) return 7;
        if ((status & 0x08) != 0) return 8;
        if ((status & 0x40) != 0) return 99;
        return 0;
    }
}
