package common;

/** Stand-in for an API client's feature, a fragment of another library merged into this project: no members are called. */
public class ApiFeature {
}
