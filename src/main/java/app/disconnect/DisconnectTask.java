/*
 * Runs a disconnect off the main thread and posts its answer back to the plug-in's main handler.
 * findConnection looks up the connection. The connection is removed from plugin.connections and
 * marked not connected before closeConnection closes it. A target with no connection is still
 * answered with success, and an exception is answered through ErrorRunnable with mode 9, which
 * gives DISCONNECT_ERROR.
 */
package app.disconnect;

import app.printing.PrinterCallbackTask;
import app.printing2.ConnectionState;
import app.printing2.EscPosPrinterPlugin;

import errors.ErrorRunnable;

import io.flutter.plugin.common.MethodChannel.Result;

/**
 * Closes the connection that the target names (found as sendData finds it) and forgets it. Its
 * stream and sockets are closed each in its own try, so one failing close does not skip the others.
 */
public final class DisconnectTask implements Runnable {

    public final String target;

    public final EscPosPrinterPlugin plugin;

    public final Result result;

    public final int mode;

    public DisconnectTask(String target, EscPosPrinterPlugin plugin, Result result, int mode) {
        this.target = target;
        this.plugin = plugin;
        this.result = result;
        this.mode = mode;
    }

    @Override
    public final void run() {
        try {
            ConnectionState connection = plugin.findConnection(target);
            if (connection != null) {
                // Removes by connection.target, the key the connection was stored under, which is
                // not necessarily the string the caller passed.
                plugin.connections.remove(connection.target);
                // Cleared before the close, so code reading the flag sees the connection as gone
                // while its resources are still being closed.
                connection.connected = false;
                EscPosPrinterPlugin.closeConnection(connection);
            }
            plugin.mainHandler.post(new PrinterCallbackTask(result, 12));
        } catch (Exception e) {
            plugin.mainHandler.post(new ErrorRunnable(result, e, 9));
        }
    }
}
