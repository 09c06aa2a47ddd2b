/*
 * Lists the known printer models with their print widths in dots, 576 and 384, which make raster
 * rows of 72 and 48 bytes.
 */
package support;

import device.PrinterDevice;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The printers the SDK knows: the 80 mm and the 58 mm model, in that order. */
public final class PrinterRegistry {

    public static final List<PrinterDevice> devices = new ArrayList<>(Arrays.asList(
            new PrinterDevice("80mm", 576), new PrinterDevice("58mm", 384)));

    private PrinterRegistry() {
    }
}
