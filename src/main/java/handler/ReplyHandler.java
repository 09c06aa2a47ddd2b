/*
 * Runs on the main looper. Each message is turned into a PrintResult: arg1 greater than 0 marks it
 * complete, obj carries the bytes, and the command is attached as extra so that the reader of
 * resultQueue can tell which command the reply is for. obj has to be a byte array or null, or the
 * cast throws ClassCastException.
 */
package handler;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import model.PrintCommand;
import model.PrintResult;

import printer.ServiceConstants;

/** Hands the printer's reply to a command back through ServiceConstants.resultQueue. */
public final class ReplyHandler extends Handler {
    public final int what;
    public final PrintCommand command;

    public ReplyHandler(int what, PrintCommand command) {
        super(Looper.getMainLooper());
        this.what = what;
        this.command = command;
    }

    @Override
    public void handleMessage(Message message) {
        PrintResult result = new PrintResult();
        result.ready = true;
        result.complete = message.arg1 > 0;
        result.data = (byte[]) message.obj;
        result.extra = command;
        ServiceConstants.resultQueue.offer(result);
    }
}
