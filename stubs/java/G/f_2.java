package G;

/** Stand-in for a futures library's helpers, a fragment of another library merged into this project: the called member only. */
public final class f_2 {
    public static k2.a_2 d(Object value) {
        return new k2.a_2();
    }
}
