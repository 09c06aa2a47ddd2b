package futures;

/** Stand-in for a future completer, a fragment of another library merged into this project: the called member only. */
public interface FutureCompleter {
    void fail(Throwable error);
}
