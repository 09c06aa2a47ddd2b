package C;

/** Stand-in for a futures library's callback, a fragment of another library merged into this project: no members are called. */
public class c_2 {
}
