package printing;

/** Stand-in for a printing plug-in's page-ready runnable, a fragment of another library merged into this project: it holds what it is given. */
public final class PageReadyRunnable implements Runnable {
    public final PrintingJob owner;
    public final java.nio.ByteBuffer buffer;
    public final int width;
    public final int height;

    public PageReadyRunnable(PrintingJob owner, java.nio.ByteBuffer buffer, int width, int height) {
        this.owner = owner;
        this.buffer = buffer;
        this.width = width;
        this.height = height;
    }

    @Override
    public void run() {
    }
}
