/*
 * Holds one static, mutable int; the private constructor keeps the class from being instantiated
 * elsewhere.
 */
package printer2;

/** Constants of the printer service client. */
public final class ServiceConstants {
    /** What a transaction that the service did not handle stands for. */
    public static int fallbackCode = -1;

    private ServiceConstants() {
    }
}
