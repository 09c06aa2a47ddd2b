package callbacks;

import android.os.IInterface;

/** A binder callback that the printer service calls back on; PrinterHelper hands it over as a strong binder. */
public interface QrCodeCallback extends IInterface {
}
