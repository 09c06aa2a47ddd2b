package common;

/** Stand-in for another SDK's executor task, which PrinterThread's mode 1 schedules, a fragment of another library merged into this project: it holds its selector and owner. */
public final class ExecutorTask implements Runnable {
    public final int selector;
    public final Object owner;

    public ExecutorTask(int selector, Object owner) {
        this.selector = selector;
        this.owner = owner;
    }

    @Override
    public void run() {
    }
}
