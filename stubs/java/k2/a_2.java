package k2;

/** Stand-in for a futures library's listenable future, a fragment of another library merged into this project: no members are called. */
public class a_2 {
}
