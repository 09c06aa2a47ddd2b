/*
 * A single shared instance drives the port. Open, write and read are all synchronized on it, so
 * they never overlap, and a write waits while a read is in progress. Opening must come first:
 * until a port is assigned, write and read return -1.
 */
package serial;

import android.serialport.SerialPort;

import printer.PrinterService;

import util.Log2;

import java.io.File;
import java.io.IOException;

/**
 * The built-in printer's serial port. Its device path is the setting {@code printer.serialDevice}
 * (default /dev/ttyS4), at 115200 baud.
 */
public final class SerialPortManager {

    private static final SerialPortManager instance = new SerialPortManager();

    public SerialPort serialPort;
    public boolean opened;

    public static SerialPortManager getInstance() {
        return instance;
    }

    public synchronized void openSerialPort() {
        // The property is read again on every open, so a changed setting takes effect at the next
        // call.
        String path = System.getProperty("printer.serialDevice", "/dev/ttyS4");
        try {
            serialPort = new SerialPort(new File(path), 115200, 0);
            opened = true;
            // Sets PrinterService's state to 0 only after a successful open, holding the
            // PrinterService class lock so the update does not race other code that holds that
            // lock.
            synchronized (PrinterService.class) {
                PrinterService.printerState = 0;
            }
        } catch (IOException | SecurityException e) {
            Log2.error("SerialPortManager", "cannot open " + path + ": " + e.getMessage());
            // A failed open logs the error and clears the flag, but does not assign serialPort.
            opened = false;
        }
    }

    /** Writes to the port; returns the count written, or -1 while it is closed or failing. */
    public synchronized int write(byte[] bytes) {
        if (serialPort == null) return -1;
        try {
            serialPort.getOutputStream().write(bytes);
            // Flushing makes the bytes leave the stream before the count is returned.
            serialPort.getOutputStream().flush();
            // Once write returns without an exception, the whole array counts as written.
            return bytes.length;
        } catch (IOException e) {
            Log2.error("SerialPortManager", "write failed: " + e.getMessage());
            return -1;
        }
    }

    /** Reads what the printer has sent; returns the count read, or -1 when there is nothing. */
    public synchronized int read(byte[] buffer) {
        if (serialPort == null) return -1;
        try {
            // Returns the stream's own count, which can be fewer bytes than the buffer holds.
            return serialPort.getInputStream().read(buffer);
        } catch (IOException e) {
            return -1;
        }
    }
}
