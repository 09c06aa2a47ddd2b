/*
 * Runs on the main looper. The first byte of a successful reply, where arg1 is greater than 0,
 * goes through common_experience_msg into PrinterUtils' status. For example 0x24 gives 3, because
 * the cover bit is tested first. A reply whose arg1 is 0 or less leaves the status unchanged. An
 * empty byte array throws.
 */
package handler;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import app.printer.PrinterUtils;

import model.PrintCommand;

import printer.PrinterService;

/** Turns the printer's reply to a status command into PrinterUtils' status. */
public final class StatusHandler extends Handler {
    public final int what;
    public final PrintCommand command;

    public StatusHandler(int what, PrintCommand command) {
        super(Looper.getMainLooper());
        this.what = what;
        this.command = command;
    }

    @Override
    public void handleMessage(Message message) {
        if (message.arg1 > 0) PrinterUtils.setPrinterStatus(PrinterService.common_experience_msg(((byte[]) message.obj)[0]));
    }
}
