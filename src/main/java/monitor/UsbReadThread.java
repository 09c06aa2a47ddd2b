/*
 * Polls the serial port for reply bytes and queues each of them for PrinterStatusThread.
 */
package monitor;

import printer.PrinterService;

import serial.SerialPortManager;

/**
 * Reads the printer's replies on the serial port and hands each status byte to
 * PrinterStatusThread. USB replies are read by readPrinterStatus itself, under the UsbPrinter
 * lock. The thread ends once PrinterService no longer names it as its read thread.
 */
public final class UsbReadThread implements Runnable {

    @Override
    public void run() {
        byte[] buffer = new byte[64];
        PrinterService service = PrinterService.getInstance();
        // Compares by identity, so once PrinterService names another read thread, this one ends at
        // its next test.
        while (service.readThread == this) {
            // Outside serial mode the count is -1, so nothing is queued and the loop only sleeps.
            int count = service.isSerialMode() ? SerialPortManager.getInstance().read(buffer) : -1;
            for (int i = 0; i < count; i++) {
                PrinterStatusThread.pendingStatus.offer(buffer[i]);
            }
            // Sleeps 20 ms whenever no byte came, so an idle port does not keep a core busy. An
            // interrupt ends the thread.
            if (count <= 0) {
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
    }
}
