package runnables;

/** Stand-in for an API client's dispatch runnable, a fragment of another library merged into this project: selector 7 calls PrinterPlugin.handleSignInFailure. */
public final class DispatchRunnable implements Runnable {
    public final app.printer2.PrinterPlugin plugin;
    public final common.ConnectionOutcome outcome;
    public final int selector;
    public final boolean flag;

    public DispatchRunnable(app.printer2.PrinterPlugin plugin, common.ConnectionOutcome outcome, int selector, boolean flag) {
        this.plugin = plugin;
        this.outcome = outcome;
        this.selector = selector;
        this.flag = flag;
    }

    @Override
    public void run() {
        if (selector == 7) plugin.handleSignInFailure(outcome);
    }
}
