package app.printer2;

/** Stand-in for an API client's connection, a fragment of another library merged into this project: the called members only. */
public class ApiConnection {
    public ApiManager manager;
    public apiclient.ApiClient client;

    public void handleConnectionFailed(common.ConnectionOutcome outcome, Exception error) {
    }
}
