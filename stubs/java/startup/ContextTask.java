package startup;

/** Stand-in for a start-up library's context task, a fragment of another library merged into this project: it holds what it is given. */
public final class ContextTask implements Runnable {
    public final android.content.Context context;
    public final int selector;

    public ContextTask(android.content.Context context, int selector) {
        this.context = context;
        this.selector = selector;
    }

    @Override
    public void run() {
    }
}
