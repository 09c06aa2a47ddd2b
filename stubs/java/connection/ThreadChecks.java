package connection;

/** Stand-in for an API client's thread checks, a fragment of another library merged into this project: the called member only. */
public final class ThreadChecks {
    public static void checkOnHandlerThread(android.os.Handler handler) {
        if (android.os.Looper.myLooper() != handler.getLooper()) throw new IllegalStateException("Must be called on the handler thread");
    }
}
