/*
 * Moves bytes from PrinterService.data to the open port. An array is first put into pendingWrites
 * and only leaves it once a write returns 0 or more. A failed or refused write therefore leaves
 * the same array at the head, and it is tried again before anything newer, which keeps the order.
 * isPrinterBusy stays true while an array is held.
 */
package printer;

import app.printer.PrinterServiceProxy;

import serial.SerialPortManager;

import util.Log2;

import java.util.concurrent.TimeUnit;

/**
 * Writes the bytes queued in PrinterService to the open port, USB or serial. Bytes that the port
 * does not take (it is closed, or the printer is disabled) are held and tried again.
 */
public final class PrintThread implements Runnable {

    /** Set to drop the bytes held for the port. */
    public static volatile boolean resetFlag;

    /**
     * Volatile, so that a stop from another thread is seen at the next pass.
     */
    public volatile boolean running = true;

    @Override
    public void run() {
        while (running) {
            try {
                // The flag is cleared before the queue, so a reset requested during the clear is
                // still seen on the next pass.
                if (resetFlag) {
                    resetFlag = false;
                    PrinterService.pendingWrites.clear();
                }
                // Holding an array in pendingWrites takes priority; the data queue is polled only
                // when nothing is held.
                byte[] bytes = PrinterService.pendingWrites.peek();
                if (bytes == null) {
                    // The 20 ms timeout brings the loop back to test running and resetFlag even
                    // when no bytes come.
                    bytes = PrinterService.data.poll(20, TimeUnit.MILLISECONDS);
                    if (bytes == null) continue;
                    PrinterService.pendingWrites.offer(bytes);
                }
                // A disabled printer or a negative write result keeps the array held and waits 20
                // ms before the next try.
                if (PrinterService.getInstance().printerEnabled && writeToPort(bytes) >= 0) {
                    PrinterService.pendingWrites.remove(bytes);
                } else {
                    Thread.sleep(20);
                }
            } catch (InterruptedException e) {
                return;
            } catch (Exception e) {
                // Any other failure is logged; the array stays held and the loop goes on to the
                // next pass.
                Log2.error("PrintThread", "write failed: " + e.getMessage());
            }
        }
    }

    private static int writeToPort(byte[] bytes) {
        if (PrinterService.connectType == PrinterServiceProxy.SPI.value) {
            return SerialPortManager.getInstance().write(bytes);
        }
        // In USB mode with no UsbPrinter yet, -1 is returned, so the bytes stay held until
        // startThreads has created it.
        return PrinterService.usbPrinter != null ? PrinterService.usbPrinter.write(bytes.length, bytes) : -1;
    }
}
