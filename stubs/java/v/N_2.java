package v;

/** Stand-in for a camera library's capture request, a fragment of another library merged into this project: no members are called. */
public class N_2 {
}
