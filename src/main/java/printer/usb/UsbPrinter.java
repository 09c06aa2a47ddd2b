/*
 * Manages one USB printer connection on Android: it finds a matching attached device, gets USB
 * permission, claims an interface and keeps its bulk IN and OUT endpoints for sending print data
 * and reading replies. initPrinter picks a device and either requests permission or calls connect.
 * On success, connect stores the device's ids and names in static fields that isModel58 and
 * isModel80 read, and sets opened. write and writeToPort send bytes on the OUT endpoint, readData
 * reads the IN endpoint, and close releases everything. A failed transfer or a missing connection
 * clears opened, so the next initPrinter searches again.
 */
package printer.usb;

import receiver.UsbEventReceiver;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Build;

import util.Log2;
import util.AppGlobals;

import printer.PrinterService;

import java.util.Arrays;
import java.util.HashMap;

public final class UsbPrinter {
    /**
     * Volatile so the double-checked locking in getInstance sees a fully built object.
     */
    public static volatile UsbPrinter instance;
    /**
     * Null until connect opens the device, and null again after close.
     */
    public UsbDeviceConnection connection;
    
    public final Context context;
    public byte[] buffer;
    public UsbEndpoint inEndpoint;
    public PendingIntent permissionIntent;
    /**
     * Set true only when connect found both bulk endpoints; while true, initPrinter does nothing.
     */
    public boolean opened;
    /**
     * The static device identity is written by connect on success and shared by every instance;
     * isModel58 and isModel80 read it.
     */
    public static volatile int productId;
    public static String productName;
    public final UsbEventReceiver usbReceiver;
    public UsbManager usbManager;
    public UsbEndpoint outEndpoint;
    public UsbInterface usbInterface;
	public static String manufacturerName;
	/**
	 * Starts true and is cleared on the first claimInterface failure, so connect re-runs
	 * initPrinter at most once per instance.
	 */
	public boolean permissionRetry;
	public boolean ready;
	public static volatile int vendorId;
    
    static {
    	// Empty defaults let the contains checks in isModel58 and isModel80 run before any
    	// connect.
    	productName = "";
        manufacturerName = "";
    }
    
    public UsbPrinter(Context context) {
    	this.opened = false;
    	this.permissionRetry = true;
    	// The receiver is handed this printer, and it is registered below for permission, attach
    	// and detach broadcasts.
    	this.usbReceiver = new UsbEventReceiver(2, this);
    	this.buffer = new byte[4096];
        this.context = context;
        this.usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        try {
            // From Android 12 (S) a PendingIntent must state its mutability, so FLAG_IMMUTABLE is
            // added there; request code 0 with FLAG_UPDATE_CURRENT reuses one intent.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                this.permissionIntent = PendingIntent.getBroadcast(AppGlobals.contextHolder.context, 0, new Intent("com.android.example.USB_PERMISSION"), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            }
            else {
                this.permissionIntent = PendingIntent.getBroadcast(AppGlobals.contextHolder.context, 0, new Intent("com.android.example.USB_PERMISSION"), 0);
            }
            final IntentFilter intentFilter = new IntentFilter("com.android.example.USB_PERMISSION");
            intentFilter.addAction("com.android.example.USB_PERMISSION");
            intentFilter.addAction("android.hardware.usb.action.USB_DEVICE_ATTACHED");
            intentFilter.addAction("android.hardware.usb.action.USB_DEVICE_DETACHED");
            // Registered on the application context from AppGlobals, not on the context argument.
            AppGlobals.contextHolder.context.registerReceiver(this.usbReceiver, intentFilter);
        }
        catch (Exception ex) {
            // Setup errors are only logged, so the object is still built.
            Log2.error("IminPrintUtils_UsbPrinter", "error" + ex.getMessage());
            ex.printStackTrace();
        }
    }
    
    /**
     * True when the last connected device matches one of the listed vendor/product pairs and its
     * product name contains "58". For example, productId 4749, vendorId 14569 and a name
     * containing "58" give true. The 8211/1305 pair also needs a set substring in the manufacturer
     * name.
     */
    public static boolean isModel58() {
        return ((UsbPrinter.productId == 4749 && UsbPrinter.vendorId == 14569) || (UsbPrinter.productId == 8211 && UsbPrinter.vendorId == 1305 && UsbPrinter.manufacturerName.contains("iMin Technology"))) && UsbPrinter.productName.contains("58") || ((UsbPrinter.productId == 4750 && UsbPrinter.vendorId == 14569) || (UsbPrinter.productId == 8211 && UsbPrinter.vendorId == 1305 && UsbPrinter.manufacturerName.contains("iMin Technology"))) && UsbPrinter.productName.contains("58");
    }
    
    /**
     * Uses the same id pairs as isModel58, so the product name containing "80" is what tells the
     * two apart.
     */
    public static boolean isModel80() {
        return ((UsbPrinter.productId == 4750 && UsbPrinter.vendorId == 14569) || (UsbPrinter.productId == 8211 && UsbPrinter.vendorId == 1305 && UsbPrinter.manufacturerName.contains("iMin Technology"))) && UsbPrinter.productName.contains("80") || ((UsbPrinter.productId == 4749 && UsbPrinter.vendorId == 14569) || (UsbPrinter.productId == 8211 && UsbPrinter.vendorId == 1305 && UsbPrinter.manufacturerName.contains("iMin Technology"))) && UsbPrinter.productName.contains("80");
    }
    
    /**
     * The first call builds the instance from the application context, which also registers its
     * broadcast receiver; later calls return that same object.
     */
    public static UsbPrinter getInstance() {
        if (UsbPrinter.instance == null) {
            synchronized (UsbPrinter.class) {
                if (UsbPrinter.instance == null) {
                    UsbPrinter.instance = new UsbPrinter(AppGlobals.contextHolder.context);
                }
            }
        }
        return UsbPrinter.instance;
    }
    
    /**
     * Returns -1 when not connected. Otherwise it returns bulkTransfer's result, the number of
     * bytes read into the caller's array or a negative value. An exception returns 0, because n is
     * set to 0 before the transfer.
     */
    public final synchronized int readData(final byte[] array) {
        this.buffer = new byte[4096];
        int n = -1;
        if (this.connection != null && this.inEndpoint != null && this.outEndpoint != null) {
            n = 0;
            try {
                // Reads up to the whole array from the IN endpoint and waits at most 5000 ms.
                n = this.connection.bulkTransfer(this.inEndpoint, array, array.length, 5000);
                if (n > 0) {
                    Log2.debug("IminPrintUtils_UsbPrinter", "------>返回值 状态返回 ====》  " + Arrays.toString(Arrays.copyOf(array, n)) + "   ,len==>  " + n);
                }
                else {
                    Log2.debug("IminPrintUtils_UsbPrinter", " no data ");
                }
                return n;
            }
            catch (Exception ex) {
                ex.printStackTrace();
                return n;
            }
        }
        return n;
    }
    
    /**
     * n is the number of bytes from array to send, and the caller must keep it within
     * array.length. Returns -1 for no connection or an empty array, otherwise the byte count from
     * writeToPort.
     */
    public final int write(final int n, final byte[] array) {
        Log2.dumpBytes("USB_print_", array);
        if (this.connection == null || this.inEndpoint == null || this.outEndpoint == null) {
            Log2.debug("IminPrintUtils_UsbPrinter", "connection is null");
            // A missing connection marks the printer closed, so the next initPrinter reconnects.
            this.opened = false;
            return -1;
        }
        if (array.length > 0) {
            return this.writeToPort(n, array);
        }
        Log2.debug("IminPrintUtils_UsbPrinter", "no data");
        return -1;
    }
    
    public final void close() {
        Log2.info("IminPrintUtils_UsbPrinter", "close Printer");
        // The interface is released before its connection is closed.
        if (this.connection != null && this.usbInterface != null) {
            this.connection.releaseInterface(this.usbInterface);
            this.connection.close();
        }
        // The fields are reset even when nothing was open, so close can be called repeatedly; the
        // static device identity is kept.
        this.opened = false;
        this.usbInterface = null;
        this.connection = null;
        this.inEndpoint = null;
        this.outEndpoint = null;
    }
    
    /**
     * Without permission this only requests it and returns, and the result arrives as a broadcast.
     * With permission it reopens the device and looks for bulk endpoints.
     */
    public final void connect(final UsbDevice usbDevice) {
        try {
            if (this.usbManager.hasPermission(usbDevice)) {
                Log2.info("IminPrintUtils_UsbPrinter", "connectUsbPrinting");
                // An earlier connection and its endpoints go first, so only this attempt counts.
                this.close();
                final int interfaceCount = usbDevice.getInterfaceCount();
                // Pick the first printer-class interface (7); otherwise the last one is kept
                UsbInterface usbInterface = null;
                for (int n = 0; n < interfaceCount; ++n) {
                    usbInterface = usbDevice.getInterface(n);
                    if (usbInterface.getInterfaceClass() == UsbConstants.USB_CLASS_PRINTER) {
                        break;
                    }
                }
                // usbInterface is null here only when the device reports no interfaces.
                if (usbInterface != null) {
                    this.usbInterface = usbInterface;
                    this.connection = this.usbManager.openDevice(usbDevice);
                    if (this.connection != null) {
                        // force=true lets the claim detach a kernel driver already bound to the
                        // interface.
                        if (this.connection.claimInterface(this.usbInterface, true)) {
                            for (int i = 0; i < this.usbInterface.getEndpointCount(); ++i) {
                                final UsbEndpoint endpoint = this.usbInterface.getEndpoint(i);
                                // Bulk endpoints only; direction 0 is host-to-device
                                if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                                    if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
                                        this.outEndpoint = endpoint;
                                    }
                                    else {
                                        this.inEndpoint = endpoint;
                                    }
                                }
                            }
                        }
                        else {
                            Log2.error("IminPrintUtils_UsbPrinter", "claimInterface error");
                            if (this.permissionRetry) {
                                this.permissionRetry = false;
                                Log2.error("IminPrintUtils_UsbPrinter", "permission denied for accessory retry again!");
                                // opened is still false, so initPrinter scans the devices again
                                // and may come back here once more with retry disabled.
                                this.initPrinter();
                            }
                            else {
                                Log2.error("IminPrintUtils_UsbPrinter", "onReceive:Connect\t" + this.permissionRetry);
                                Log2.info("IminPrintUtils_UsbPrinter", "initPrinter init fail");
                            }
                        }
                    }
                    else {
                        Log2.info("IminPrintUtils_UsbPrinter", "connection is null ");
                    }
                }
                // Success needs both directions, and only then is the device identity published
                // and opened set.
                if (this.inEndpoint != null && this.outEndpoint != null) {
                    UsbPrinter.productId = usbDevice.getProductId();
                    UsbPrinter.vendorId = usbDevice.getVendorId();
                    UsbPrinter.productName = usbDevice.getProductName();
                    UsbPrinter.manufacturerName = usbDevice.getManufacturerName();
                    this.opened = true;
                    Log2.info("IminPrintUtils_UsbPrinter", "initPrinter init success");
                }
                else {
                    Log2.info("IminPrintUtils_UsbPrinter", "initPrinter init fail");
                }
            }
            else {
                // Same PendingIntent rules as in the constructor.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    this.permissionIntent = PendingIntent.getBroadcast(AppGlobals.contextHolder.context, 0, new Intent("com.android.example.USB_PERMISSION"), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                }
                else {
                    this.permissionIntent = PendingIntent.getBroadcast(AppGlobals.contextHolder.context, 0, new Intent("com.android.example.USB_PERMISSION"), 0);
                }
                this.usbManager.requestPermission(usbDevice, this.permissionIntent);
                Log2.info("IminPrintUtils_UsbPrinter", "connectUsbPrinter: requestPermission");
            }
        }
        catch (Exception ex) {
            // Exceptions are only logged and leave opened unchanged.
            Log2.info("IminPrintUtils_UsbPrinter", "connectUsbPrinter Exception " + ex.getMessage());
        }
    }
    
    /**
     * Returns the total bytes written, or -1 on failure. Timeout 0 means each transfer waits with
     * no time limit.
     */
    public final int writeToPort(final int n, final byte[] array) {
        Log2.debug("IminPrintUtils_UsbPrinter", "writeUsbPort > datBuf ===> " + n);
        int n2;
        try {
            // Large payloads are sent in 16 KiB chunks
            if (n >= 16384) {
                // Each slice is copied to the start of this scratch array before it is sent.
                final byte[] array2 = new byte[16384];
				n2 = 0;
				while (n2 < n) {
					// The last slice takes what is left. For example, n = 40000 gives slices of
					// 16384, 16384 and 7232 bytes.
					final int chunkLength = (n2 + 16384 > n) ? (n - n2) : 16384;
					System.arraycopy(array, n2, array2, 0, chunkLength);
					final int bulkTransfer = this.connection.bulkTransfer(this.outEndpoint, array2, chunkLength, 0);
					Log2.debug("IminPrintUtils_UsbPrinter", "writeUsbPort > actual_length===> " + bulkTransfer);
					// Advances by what the device actually accepted, so a short write makes the
					// next slice start at the first unsent byte.
					n2 += bulkTransfer;
					if (bulkTransfer < 0) {
						n2 = -1;
						break;
					}
				}
			} else {
				// Payloads under 16384 bytes go in one transfer straight from the caller's array.
				n2 = this.connection.bulkTransfer(this.outEndpoint, array, n, 0);
				Log2.debug("IminPrintUtils_UsbPrinter", "writeUsbPort > offset ===> " + n2 + "    " + (this.connection == null));
			}
        }
        catch (Exception ex) {
            Log2.debug("IminPrintUtils_UsbPrinter", "writeUsbPort Exception===> " + ex.getMessage());
            n2 = -1;
        }
        Log2.debug("IminPrintUtils_UsbPrinter", "writeUsbPort > offset 2===> " + n2);
        if (n2 < 0) {
            // A failure marks the printer closed so initPrinter will search and connect again.
            this.opened = false;
        }
        return n2;
    }
    
    /**
     * Does nothing while opened. Otherwise it scans attached devices in map order and takes the
     * first that matches, then connects or requests permission. The match rule depends on
     * PrinterService's onlyKnownPrinters flag.
     */
    public final void initPrinter() {
        Log2.debug("IminPrintUtils_UsbPrinter", "初始化打印机     usbPrinter     ");
        if (!this.opened) {
            // The manager is fetched again from the application context before the device list is
            // read.
            this.usbManager = (UsbManager) AppGlobals.contextHolder.context.getSystemService(Context.USB_SERVICE);
            final HashMap<String, UsbDevice> deviceList = this.usbManager.getDeviceList();
            UsbDevice usbDevice = null;
            if (!deviceList.isEmpty()) {
                for (final UsbDevice device : deviceList.values()) {
                    // These devices end the search without a printer
                    if ((device.getVendorId() == 1504 && device.getProductId() == 5889) || (device.getVendorId() == 44953 && device.getProductId() == 32771)) {
                        Log2.info("IminPrintUtils_UsbPrinter", "initPrinter init fail");
                        this.opened = false;
                        break;
                    }
                    final boolean matches;
                    if (PrinterService.getInstance().onlyKnownPrinters) {
                        // Known-printer mode accepts only these six vendor/product pairs.
                        matches = (device.getVendorId() == 1305 && device.getProductId() == 8211) || (device.getVendorId() == 1305 && device.getProductId() == 8213) || (device.getVendorId() == 1155 && device.getProductId() == 30016) || (device.getVendorId() == 10473 && device.getProductId() == 653) || (device.getVendorId() == 14569 && device.getProductId() == 4749) || (device.getVendorId() == 14569 && device.getProductId() == 4750);
                    }
                    else {
                        // Any other device of the USB printer class (7), on the device or on an
                        // interface
                        boolean printerClass = device.getDeviceClass() == UsbConstants.USB_CLASS_PRINTER;
                        for (int i = 0; i < device.getInterfaceCount(); i++) {
                            printerClass |= device.getInterface(i).getInterfaceClass() == UsbConstants.USB_CLASS_PRINTER;
                        }
                        // The same six pairs are excluded here, so in this mode only other
                        // printer-class devices are picked.
                        matches = (device.getVendorId() != 1305 || device.getProductId() != 8211) && (device.getVendorId() != 1305 || device.getProductId() != 8213) && (device.getVendorId() != 1155 || device.getProductId() != 30016) && (device.getVendorId() != 10473 || device.getProductId() != 653) && (device.getVendorId() != 14569 || device.getProductId() != 4749) && (device.getVendorId() != 14569 || device.getProductId() != 4750) && printerClass;
                    }
                    if (matches) {
                        usbDevice = device;
                        break;
                    }
                }
            }
            else {
                Log2.info("IminPrintUtils_UsbPrinter", "Cannot find any printer  deviceCollect ------- " + deviceList.isEmpty());
                Log2.info("IminPrintUtils_UsbPrinter", "initPrinter init fail");
                this.opened = false;
            }
            // usbDevice stays null when the list was empty, a stop device was met first, or
            // nothing matched.
            if (usbDevice != null) {
                if (!this.usbManager.hasPermission(usbDevice)) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        this.permissionIntent = PendingIntent.getBroadcast(AppGlobals.contextHolder.context, 0, new Intent("com.android.example.USB_PERMISSION"), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                    } else {
                        this.permissionIntent = PendingIntent.getBroadcast(AppGlobals.contextHolder.context, 0, new Intent("com.android.example.USB_PERMISSION"), 0);
                    }
                    // This only asks for permission; connecting is left to the permission
                    // broadcast.
                    this.usbManager.requestPermission(usbDevice, this.permissionIntent);
                } else {
                    this.connect(usbDevice);
                }
            } else {
                Log2.info("IminPrintUtils_UsbPrinter", "initPrinter init fail");
                Log2.error("IminPrintUtils_UsbPrinter", "no printer");
            }
        } else {
            Log2.info("IminPrintUtils_UsbPrinter", "Printer is opened");
        }
    }
}
