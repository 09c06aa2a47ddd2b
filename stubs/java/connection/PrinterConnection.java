package connection;

/** Stand-in for another SDK's printer connection, which PrinterThread's mode 1 carries, a fragment of another library merged into this project: no members are called. */
public class PrinterConnection {
}
