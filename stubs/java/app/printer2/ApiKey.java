package app.printer2;

/** Stand-in for an API client's key, a fragment of another library merged into this project: no members are called. */
public class ApiKey {
}
