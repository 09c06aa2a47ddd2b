/*
 * Names the three ports the SDK can open; value is the number that PrinterService.connectType
 * holds.
 */
package app.printer;

/** The ports the built-in printer can be on, with the SDK's number for each. */
public enum PrinterServiceProxy {
    USB(0),
    BLUETOOTH(1),
    SPI(3);

    public final int value;

    PrinterServiceProxy(int value) {
        this.value = value;
    }
}
