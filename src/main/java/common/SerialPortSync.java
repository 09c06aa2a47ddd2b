/*
 * Used by PrinterService.closePrinter to let the serial queue drain before the port closes.
 */
package common;

import printer.PrinterService;

/** Lets the bytes queued for the serial port go out before it is closed. */
public final class SerialPortSync {

    private SerialPortSync() {
    }

    /** Waits, two seconds at most, until no bytes wait for the port. */
    public static void sync() {
        long end = System.currentTimeMillis() + 2000;
        // Checks isPrinterBusy every 10 ms. After 2000 ms it returns whether or not bytes are
        // still waiting, and an interrupt makes it return early as well.
        while (PrinterService.isPrinterBusy() && System.currentTimeMillis() < end) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                return;
            }
        }
    }
}
