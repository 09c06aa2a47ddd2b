package tracking;

/** Stand-in for an API client's result tracker, a fragment of another library merged into this project: no members are called. */
public class ResultTracker {
}
