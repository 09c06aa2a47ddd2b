/*
 * Matches each broadcast by its action string, ignores any other action, and acts at once in
 * onReceive. The permission and detach branches read the UsbDevice extra and act only when it is
 * present.
 */
package receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import printer.usb.UsbPrinter;

/**
 * UsbPrinter's broadcasts: a USB permission result connects the device when it was granted, an
 * attached device starts the printer's init, and the printer's own device detaching closes it.
 */
public final class UsbEventReceiver extends BroadcastReceiver {
    public final int mode;
    public final UsbPrinter printer;

    public UsbEventReceiver(int mode, UsbPrinter printer) {
        this.mode = mode;
        this.printer = printer;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("com.android.example.USB_PERMISSION".equals(action)) {
            UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
            // If permission is denied or the device extra is missing, nothing is done, and the
            // printer stays unconnected.
            if (device != null && intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                printer.connect(device);
            }
        } else if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
            // An attach is not filtered by device, so any USB device being plugged in starts
            // initPrinter.
            printer.initPrinter();
        } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
            UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
            // The match against UsbPrinter's static vendor and product ids keeps the unplugging of
            // some other USB device from closing the printer.
            if (device != null && device.getVendorId() == UsbPrinter.vendorId && device.getProductId() == UsbPrinter.productId) {
                printer.close();
            }
        }
    }
}
