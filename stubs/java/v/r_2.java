package v;

/** Stand-in for a camera library's capture session, a fragment of another library merged into this project: the called members only. */
public class r_2 {
    public final java.util.HashSet q = new java.util.HashSet();

    public k2.a_2 y(N_2 request) {
        return new k2.a_2();
    }
}
