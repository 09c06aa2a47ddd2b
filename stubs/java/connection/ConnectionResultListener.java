package connection;

/** Stand-in for an API client's connection result listener, a fragment of another library merged into this project: the called member only. */
public interface ConnectionResultListener {
    void onConnectionResult(common.ConnectionOutcome outcome);
}
