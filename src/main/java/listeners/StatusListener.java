package listeners;

import android.os.IInterface;

/** A binder listener that the printer service reports to; PrinterHelper hands it over as a strong binder. */
public interface StatusListener extends IInterface {
}
