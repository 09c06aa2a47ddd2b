package printing;

/** Stand-in for a printing plug-in's rasterizing-done runnable, a fragment of another library merged into this project: it holds what it is given. */
public final class RasterDoneRunnable implements Runnable {
    public final PrintingJob owner;
    public final String error;
    public final int selector;

    public RasterDoneRunnable(PrintingJob owner, String error, int selector) {
        this.owner = owner;
        this.error = error;
        this.selector = selector;
    }

    @Override
    public void run() {
    }
}
