/*
 * Builds USB printer devices from Android's USB classes and attaches them to Robolectric's
 * UsbManager shadow, which then acts as the device. read collects bytes the code under test wrote
 * to a device, polling until enough arrive or ten seconds pass.
 */
package testsupport;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/** USB printers for tests: Robolectric's USB shadows are the device. */
public final class UsbPrinters {
    private UsbPrinters() {
    }

    /** A device with one interface of the given class, with a bulk OUT and a bulk IN endpoint. */
    public static UsbDevice device(int vendorId, int productId, int deviceClass, String productName) {
        // Interface class 7 is the USB printer class, which the code under test can match on.
        UsbInterface printer = new UsbInterface(0, 0, "printer", 7, 1, 2);
        // Endpoint addresses 0x01 and 0x81 are number 1 in the OUT and IN directions (bit 7 marks
        // IN); attribute 2 means bulk, with 512-byte packets.
        printer.setEndpoints(new Parcelable[]{new UsbEndpoint(0x01, 2, 512, 0), new UsbEndpoint(0x81, 2, 512, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, "printer", 0, 0);
        configuration.setInterfaces(new Parcelable[]{printer});
        // The device name ends in the last digit of productId, so product 1234 becomes
        // /dev/bus/usb/001/004; two devices whose ids share that digit get the same name.
        return new UsbDevice.Builder("/dev/bus/usb/001/00" + productId % 10, vendorId, productId, deviceClass, 0, 0, "Maker",
                productName, "1.0", new UsbConfiguration[]{configuration}, "SN1", false, false, false, false, false).build(new IUsbSerialReader.Default());
    }

    /** Attaches a device, with or without permission. */
    public static UsbDevice attach(UsbDevice device, boolean permission) {
        UsbManager manager = (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
        // The permission flag decides what the shadowed manager answers when asked whether the app
        // may use this device.
        shadowOf(manager).addOrUpdateUsbDevice(device, permission);
        return device;
    }

    /** Reads what was sent to the device until at least count bytes came, ten seconds at most. */
    public static byte[] read(InputStream sent, int count) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        long end = System.currentTimeMillis() + 10_000;
        // Reads one byte at a time while bytes are available and sleeps 5 ms otherwise; at the
        // deadline it returns what came, which may be fewer than count.
        while (out.size() < count && System.currentTimeMillis() < end) {
            if (sent.available() > 0) {
                out.write(sent.read());
            } else {
                Thread.sleep(5);
            }
        }
        return out.toByteArray();
    }
}
