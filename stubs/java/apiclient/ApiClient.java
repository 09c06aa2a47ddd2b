package apiclient;

/** Stand-in for an API client, a fragment of another library merged into this project: the called member only. */
public interface ApiClient {
    void disconnect(String reason);
}
