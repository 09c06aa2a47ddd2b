package printer2;

import android.os.IInterface;

/** The printer service's interface, as PrinterHelper holds it; PrinterServiceProxy implements it over the binder. */
public interface PrinterService extends IInterface {
    /** The interface token that every call to the service starts with. */
    String DESCRIPTOR = "com.imin.printer.INeoPrinterService";
}
