/*
 * Moves status bytes from the static pendingStatus queue, which UsbReadThread fills, into
 * PrinterUtils' status.
 */
package monitor;

import app.printer.PrinterUtils;

import printer.PrinterService;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** Turns the status bytes that the read thread got from the printer into PrinterUtils' status. */
public final class PrinterStatusThread implements Runnable {

    /**
     * Static and unbounded, so one queue feeds whichever status thread is running.
     */
    public static final LinkedBlockingQueue<Byte> pendingStatus = new LinkedBlockingQueue<>();

    /**
     * Volatile, so that clearing it from another thread is seen in the loop's next test.
     */
    public volatile boolean running = true;

    @Override
    public void run() {
        while (running) {
            try {
                // The 20 ms timeout lets the loop test running again even when no status arrives.
                // An interrupt ends the thread.
                Byte status = pendingStatus.poll(20, TimeUnit.MILLISECONDS);
                if (status != null) PrinterUtils.setPrinterStatus(PrinterService.common_experience_msg(status));
            } catch (InterruptedException e) {
                return;
            }
        }
    }
}
