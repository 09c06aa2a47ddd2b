package v;

/** Stand-in for a camera library's capture callback adapter, a fragment of another library merged into this project: the called field only. */
public class h_2 {
    public Object b;
}
