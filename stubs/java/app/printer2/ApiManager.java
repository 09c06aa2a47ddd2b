package app.printer2;

/** Stand-in for an API client's manager, a fragment of another library merged into this project: the called fields only. */
public class ApiManager {
    public android.os.Handler handler;
    public final java.util.Map<ApiKey, ApiConnection> apiConnections = new java.util.HashMap<>();
}
