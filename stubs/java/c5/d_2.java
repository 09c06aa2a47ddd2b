package c5;

/** Stand-in for a printing plug-in's rasterizing-done runnable, a fragment of another library merged into this project: it holds what it is given. */
public final class d_2 implements Runnable {
    public final f_2 owner;
    public final String error;
    public final int selector;

    public d_2(f_2 owner, String error, int selector) {
        this.owner = owner;
        this.error = error;
        this.selector = selector;
    }

    @Override
    public void run() {
    }
}
