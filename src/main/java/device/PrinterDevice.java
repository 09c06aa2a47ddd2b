/*
 * A named printer and the print width in dots that the SDK uses for it.
 */
package device;

/** A printer the SDK knows by name, with its print width in dots. */
public final class PrinterDevice {
    public final String name;
    public final int printWidth;

    public PrinterDevice(String name, int printWidth) {
        this.name = name;
        this.printWidth = printWidth;
    }
}
