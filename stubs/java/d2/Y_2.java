package d2;

/** Stand-in for a camera library's executors, a fragment of another library merged into this project: the called member only. */
public final class Y_2 {
    public static java.util.concurrent.Executor a() {
        return Runnable::run;
    }
}
