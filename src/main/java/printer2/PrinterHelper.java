/*
 * Forwards printer commands from app code to a bound remote printer service, with one wrapper
 * method per service operation, and all callers share the singleton built in the static
 * initializer. Every wrapper reads the static printerService and does nothing, or returns a fixed
 * default, while it is null. Otherwise it casts the service to PrinterServiceProxy and sends
 * sessionId as the session argument. connectPrinter has to run first so that sessionId holds the
 * session the service handed back; until then, calls send 0. Each RemoteException is printed and
 * swallowed, so on failure callers see only the defaults.
 */
package printer2;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.RemoteException;
import android.util.Log;

import java.util.ArrayList;

/**
 * The implicit public constructor still allows extra instances. Each such instance has its own
 * sessionId and a null connection, but all of them share the static printerService.
 */
public final class PrinterHelper {

    public Context context;
    /**
     * Shared by all instances and only read in this class, so it must be set from outside once the
     * service is bound. While it stays null, every wrapper below skips its remote call.
     */
    public static PrinterService printerService;
    /**
     * The single shared helper, published by the static initializer once its connection is in
     * place.
     */
    public static final PrinterHelper instance;

    static {
        // The helper is constructed first so the connection can receive a reference back to it.
        PrinterHelper helper = new PrinterHelper();
        // The connection is attached before the helper is stored in instance, so no caller can
        // observe the instance with a null connection.
        helper.connection = new PrinterConnection(helper);
        instance = helper;
    }

    /**
     * Handed to unbindService, so by that API it has to be the ServiceConnection used for binding.
     * It is public and non-final, so reassigning it changes which binding unbindPrinterService
     * releases.
     */
    public PrinterConnection connection;
    /**
     * Holds the session handle returned by connectPrinter. As an int field it is 0 until that call
     * succeeds, and it keeps its old value when a connect attempt is skipped or throws.
     */
    public int sessionId;

    /**
     * Returns "" both when no service is set and when the call throws, so a caller can't tell
     * these cases apart from a service that itself reports an empty serial.
     */
    public final String getSerialNumber() {
        // Reading the static field once into a local keeps the null check and the call on the same
        // reference, even if another thread clears the field in between.
        PrinterService service = printerService;
        String result;
        if (service != null) {
            try {
                int session = this.sessionId;
                // The cast assumes the stored service is a PrinterServiceProxy. Any other
                // implementation fails here with a ClassCastException, which the catch below does
                // not handle.
                result = ((PrinterServiceProxy)service).getSerialNumber(session);
            } catch (RemoteException e) {
                e.printStackTrace();
                result = "";
            }
        } else {
            result = "";
        }
        return result;
    }


    /**
     * The float scale is forwarded as given; no clamping or range check happens on this side.
     */
    public final void setTextScaleX(float scale) {
        PrinterService service = printerService;
        if (service != null) {
            try {
                int session = this.sessionId;
                ((PrinterServiceProxy)service).setTextScaleX(session, scale);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * This is a separate remote call from getModelName, with the same empty-string fallback on a
     * missing service or a failure.
     */
    public final String getModel() {
        PrinterService service = printerService;
        String result;
        if (service != null) {
            try {
                int session = this.sessionId;
                result = ((PrinterServiceProxy)service).getModel(session);
            } catch (RemoteException e) {
                e.printStackTrace();
                result = "";
            }
        } else {
            result = "";
        }
        return result;
    }

    /**
     * This mirrors setTextScaleX for the vertical axis, and the value again goes through
     * unchecked.
     */
    public final void setTextScaleY(float scale) {
        PrinterService service = printerService;
        if (service != null) {
            try {
                int session = this.sessionId;
                ((PrinterServiceProxy)service).setTextScaleY(session, scale);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Asks the service to open a session for the named printer and stores the returned handle that
     * all other wrappers send. A null or empty name, or a missing service, leaves sessionId as it
     * was.
     */
    public final void connectPrinter(String printerName) {
        StringBuilder sb = new StringBuilder();
        sb.append("绑定服务成功");
        // Appends true exactly when the call below will be skipped. For example, with the service
        // bound and printerName "P1" the log ends in "false    P1". With printerName null it ends
        // in "true    null", because StringBuilder appends a null String as "null".
        sb.append(printerService == null || printerName == null || printerName.equals("") || printerName.length() == 0);
        sb.append("    ");
        sb.append(printerName);

        Log.d("NeoPrinterLibrary_PrinterHelper", sb.toString());
        // This is the negation of the logged condition. The static field is read directly here,
        // not through a local copy as in the other wrappers.
        if (printerService != null && printerName != null && !printerName.equals("") && printerName.length() != 0) {
            try {
                // Overwrites any earlier session without closing it. If the call throws, the
                // assignment never happens and the previous sessionId survives.
                this.sessionId = ((PrinterServiceProxy)printerService).connectPrinter(printerName);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The speed int is passed through unvalidated; any limits are up to the receiving service.
     */
    public final void setPrintSpeed(int speed) {
        PrinterService service = printerService;
        if (service != null) {
            try {
                int session = this.sessionId;
                ((PrinterServiceProxy)service).setPrintSpeed(session, speed);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Unlike most wrappers, this one builds its Binder transaction by hand rather than calling a
     * proxy method. The only payload is the session.
     */
    public final void resetPrinter() {
        PrinterService service = printerService;
        if (service != null) {
            try {
                int session = this.sessionId;
                PrinterServiceProxy proxy = (PrinterServiceProxy)service;
                // Both parcels come from the shared pool via obtain and must be recycled once the
                // call is done, which the finally block does.
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    // The interface token has to match the descriptor the receiving stub checks. A
                    // mismatch makes a standard AIDL stub reject the call with a
                    // SecurityException, which is not caught here.
                    data.writeInterfaceToken("com.imin.printer.INeoPrinterService");
                    // The session is the only argument after the token, so the remote side must
                    // read exactly one int.
                    data.writeInt(session);
                    // The first argument selects the remote method. Flags 0 make this a
                    // synchronous call that blocks until the reply is filled. transact returns
                    // false when the remote side does not handle the code, yet execution still
                    // goes on to read the reply.
                    if (!proxy.remote.transact(2, data, reply, 0)) {
                        // Read but unused when the call is not handled.
                        int fallback = ServiceConstants.fallbackCode;
                    }
                    // readException rethrows, as an unchecked exception, any error the service
                    // wrote into the reply. Only RemoteException from transact is caught below, so
                    // such errors escape to the caller.
                    reply.readException();
                } finally {
                    // Running in finally, the recycling happens even when transact or
                    // readException throws, so the pooled parcels are returned on every path.
                    reply.recycle();
                    data.recycle();
                }
            } catch (RemoteException e) {
                // Failures are only printed; the caller gets no signal that the reset did not
                // reach the printer.
                e.printStackTrace();
            }

        }

    }

    /**
     * The boolean is forwarded as is; this class keeps no local copy of the cutter setting.
     */
    public final void setCutterEnabled(boolean enabled) {
        PrinterService service = printerService;
        if (service != null) {
            try {
                int session = this.sessionId;
                ((PrinterServiceProxy)service).setCutterEnabled(session, enabled);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The callback object is handed to the service together with the current session. Registering
     * before connectPrinter therefore ties it to session 0.
     */
    public final void setPrintCallback(callbacks.PrintCallback callback) {
        PrinterService service = printerService;
        if (service != null) {
            try {
                int session = this.sessionId;
                ((PrinterServiceProxy)service).setPrintCallback(session, callback);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The paper type int goes through with no mapping or check on this side.
     */
    public final void setPaperType(int type) {
        PrinterService service = printerService;
        if (service != null) {
            try {
                int session = this.sessionId;
                ((PrinterServiceProxy)service).setPaperType(session, type);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The text and callback are passed with the session in the same order as this method's
     * parameters. Any result arrives through the callback, since the method returns nothing.
     */
    public final void printTextWithCallback(String text, callbacks.TextPrintCallback callback) {
        PrinterService service = printerService;
        if (service != null) {
            try {
                int session = this.sessionId;
                ((PrinterServiceProxy)service).printTextWithCallback(session, text, callback);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The font family is sent as a raw String; a null family is passed on unchanged.
     */
    public final void setFontFamily(String fontFamily) {
        PrinterService service = printerService;
        if (service != null) {
            try {
                int session = this.sessionId;
                ((PrinterServiceProxy)service).setFontFamily(session, fontFamily);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Same shape as printQrCode, but it uses a barcode-specific callback type.
     */
    public final void printBarcode(String data, callbacks.BarcodeCallback callback) {
        PrinterService service = printerService;
        if (service != null) {
            try {
                int session = this.sessionId;
                ((PrinterServiceProxy)service).printBarcode(session, data, callback);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The bold flag is a boolean, while setBoldWeight below sends an int weight through a separate
     * remote call.
     */
    public final void setPrintBold(boolean bold) {
        PrinterService service = printerService;
        if (service != null) {
            try {
                int session = this.sessionId;
                ((PrinterServiceProxy)service).setPrintBold(session, bold);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The QR payload and callback go with the session; nothing here limits the length of the data.
     */
    public final void printQrCode(String data, callbacks.QrCodeCallback callback) {
        PrinterService service = printerService;
        if (service != null) {
            try {
                int session = this.sessionId;
                ((PrinterServiceProxy)service).printQrCode(session, data, callback);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Registers the listener under the current session. unregisterStatusListener must be given the
     * same listener object to undo it.
     */
    public final void registerStatusListener(listeners.StatusListener listener) {
        PrinterService service = printerService;
        if (service != null) {
            try {
                int session = this.sessionId;
                ((PrinterServiceProxy)service).registerStatusListener(session, listener);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The task callback is forwarded with the session; no matching unregister call exists in this
     * class.
     */
    public final void registerTaskCallback(callbacks.TaskCallback callback) {
        PrinterService service = printerService;
        if (service != null) {
            try {
                int session = this.sessionId;
                ((PrinterServiceProxy)service).registerTaskCallback(session, callback);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * This is the counterpart of registerStatusListener and sends the listener with the same
     * session value used when registering.
     */
    public final void unregisterStatusListener(listeners.StatusListener listener) {
        PrinterService service = printerService;
        if (service != null) {
            try {
                int session = this.sessionId;
                ((PrinterServiceProxy)service).unregisterStatusListener(session, listener);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * This uses the same hand-built transaction as resetPrinter and differs only in the code 21
     * passed to transact.
     */
    public final void clearBuffer() {
        PrinterService service = printerService;
        if (service != null) {
            try {
                int session = this.sessionId;
                PrinterServiceProxy proxy = (PrinterServiceProxy)service;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.imin.printer.INeoPrinterService");
                    data.writeInt(session);
                    // A false return is not treated as an error; reply.readException still runs on
                    // the reply that came back.
                    if (!proxy.remote.transact(21, data, reply, 0)) {
                        // Read but unused when the call is not handled.
                        int fallback = ServiceConstants.fallbackCode;
                    }
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }

        }

    }

    /**
     * Another hand-built session-only transaction, this time with code 38 passed to transact.
     */
    public final void commitBuffer() {
        PrinterService service = printerService;
        if (service != null) {
            try {
                int session = this.sessionId;
                PrinterServiceProxy proxy = (PrinterServiceProxy)service;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.imin.printer.INeoPrinterService");
                    data.writeInt(session);
                    // Flags 0 make commitBuffer block until the service replies, so it can stall
                    // the calling thread.
                    if (!proxy.remote.transact(38, data, reply, 0)) {
                        // Read but unused when the call is not handled.
                        int fallback = ServiceConstants.fallbackCode;
                    }
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }

        }

    }

    /**
     * The buffer size goes through as a plain int, and zero or negative values are not filtered
     * here.
     */
    public final void setBufferSize(int size) {
        PrinterService service = printerService;
        if (service != null) {
            try {
                int session = this.sessionId;
                ((PrinterServiceProxy)service).setBufferSize(session, size);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * A hand-built session-only transaction with code 35, recycled and error-handled like
     * resetPrinter.
     */
    public final void enterSleepMode() {
        PrinterService service = printerService;
        if (service != null) {
            try {
                int session = this.sessionId;
                PrinterServiceProxy proxy = (PrinterServiceProxy)service;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.imin.printer.INeoPrinterService");
                    data.writeInt(session);
                    // A synchronous transact, so this returns only after the remote side has
                    // handled or refused the code.
                    if (!proxy.remote.transact(35, data, reply, 0)) {
                        // Read but unused when the call is not handled.
                        int fallback = ServiceConstants.fallbackCode;
                    }
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }

        }

    }

    /**
     * The proxy takes text first and position last, which is the reverse of this method's order.
     * Keep that mapping if either signature changes.
     */
    public final void printTextAtPosition(int position, String text) {
        PrinterService service = printerService;
        if (service != null) {
            try {
                int session = this.sessionId;
                ((PrinterServiceProxy)service).printTextAtPosition(text, session, position);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * The proxy expects session, align, style, then text. Since align and style are both ints,
     * swapping them would still compile, so the order matters.
     */
    public final void printTextLine(String text, int align, int style) {
        PrinterService service = printerService;
        if (service != null) {
            try {
                int session = this.sessionId;
                ((PrinterServiceProxy)service).printTextLine(session, align, style, text);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * The three spacing ints sit next to each other in the proxy call. Transposing them would
     * compile without error and silently change the layout.
     */
    public final void printTextWithLayout(String text, int align, int style, int lineSpacing, int wordSpacing, int charSpacing) {
        PrinterService service = printerService;
        if (service != null) {
            try {
                int session = this.sessionId;
                ((PrinterServiceProxy)service).printTextWithLayout(session, text, align, style, lineSpacing, wordSpacing, charSpacing);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * The proxy takes the bitmap before the session; the bitmap is passed by reference, and this
     * method neither scales nor copies it.
     */
    public final void printBitmap(Bitmap bitmap) {
        PrinterService service = printerService;
        if (service != null) {
            try {
                int session = this.sessionId;
                ((PrinterServiceProxy)service).printBitmap(bitmap, session);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * The mode int follows the session, and the bitmap again comes first in the proxy call.
     */
    public final void printBitmapWithMode(Bitmap bitmap, int mode) {
        PrinterService service = printerService;
        if (service != null) {
            try {
                int session = this.sessionId;
                ((PrinterServiceProxy)service).printBitmapWithMode(bitmap, session, mode);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * The four arrays are forwarded without any check that their lengths agree; handling unequal
     * lengths is left to the service.
     */
    public final void printTable(String[] headers, int[] colWidths, int[] alignments, int[] styles) {
        PrinterService service = printerService;
        if (service != null) {
            try {
                int session = this.sessionId;
                ((PrinterServiceProxy)service).printTable(session, headers, colWidths, alignments, styles);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Same argument shape as printTable; only the first array's role differs, with columns here
     * instead of headers.
     */
    public final void printMultiColumnText(String[] columns, int[] colWidths, int[] alignments, int[] styles) {
        PrinterService service = printerService;
        if (service != null) {
            try {
                int session = this.sessionId;
                ((PrinterServiceProxy)service).printMultiColumnText(session, columns, colWidths, alignments, styles);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * The key and value are sent as two separate Strings; any joining or alignment of them happens
     * remotely.
     */
    public final void printKeyValue(String key, String value) {
        PrinterService service = printerService;
        if (service != null) {
            try {
                int session = this.sessionId;
                ((PrinterServiceProxy)service).printKeyValue(session, key, value);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * The content moves to the front in the proxy call while the three ints keep their order.
     * Swapping widthDots and heightDots would compile unnoticed.
     */
    public final void printBarcodeSized(int widthDots, int heightDots, int type, String content) {
        PrinterService service = printerService;
        if (service != null) {
            try {
                int session = this.sessionId;
                ((PrinterServiceProxy)service).printBarcodeSized(content, session, widthDots, heightDots, type);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * The data line is forwarded unchanged with the session.
     */
    public final void printDataLine(String data) {
        PrinterService service = printerService;
        if (service != null) {
            try {
                int session = this.sessionId;
                ((PrinterServiceProxy)service).printDataLine(session, data);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * The proxy takes text, session and spacing in that order, which differs from this method's
     * parameter order.
     */
    public final void printLineWithSpacing(int spacing, String text) {
        PrinterService service = printerService;
        if (service != null) {
            try {
                int session = this.sessionId;
                ((PrinterServiceProxy)service).printLineWithSpacing(text, session, spacing);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Only tells the service to close the session. It neither unbinds, nor clears printerService,
     * nor resets sessionId, so later wrappers keep sending the old session.
     */
    public final void closeService() {
        PrinterService service = printerService;
        if (service != null) {
            try {
                int session = this.sessionId;
                ((PrinterServiceProxy)service).closeService(session);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Sends the style as a String; setTextStyle sends an int style through a different remote
     * call.
     */
    public final void setFontStyle(String fontStyle) {
        PrinterService service = printerService;
        if (service != null) {
            try {
                int session = this.sessionId;
                ((PrinterServiceProxy)service).setFontStyle(session, fontStyle);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Releases the binding held by connection. This is the only method here that talks to
     * Android's service binding rather than to the printer service.
     */
    public final void unbindPrinterService(Context context) {
        PrinterConnection conn;
        // The assignment inside the condition copies connection into a local, so the null check
        // and the unbind use the same object.
        if (context != null && (conn = connection) != null) {
            Log.d("NeoPrinterLibrary_NeoPrinterManager", context.getPackageName() + " unBindService!");
            // Unbinds through the application context, so the binding must have been made on that
            // same context.
            Context appContext = context.getApplicationContext();
            // Android's unbindService throws IllegalArgumentException for a connection not
            // registered with that context. Nothing here catches it, so unbinding twice propagates
            // that exception.
            appContext.unbindService(conn);
        } else {
            // A null context, or a null connection, is only logged; nothing is thrown.
            Log.e("NeoPrinterLibrary_NeoPrinterManager", "unBindService parameter must be not null!");
        }

    }

    /**
     * The raw text goes to the service as given, bypassing the formatting setters; whether those
     * settings apply to it is up to the remote side.
     */
    public final void sendRawText(String text) {
        PrinterService service = printerService;
        if (service != null) {
            try {
                int session = this.sessionId;
                ((PrinterServiceProxy)service).sendRawText(session, text);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * The boolean flag is forwarded as is; this class keeps no local copy of the feed setting.
     */
    public final void setAutoFeed(boolean enabled) {
        PrinterService service = printerService;
        if (service != null) {
            try {
                int session = this.sessionId;
                ((PrinterServiceProxy)service).setAutoFeed(session, enabled);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * The proxy takes text first and the alignment int last, which is the reverse of this method's
     * order.
     */
    public final void printTextWithPosition(int alignment, String text) {
        PrinterService service = printerService;
        if (service != null) {
            try {
                int session = this.sessionId;
                ((PrinterServiceProxy)service).printTextWithPosition(text, session, alignment);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Sends the flag with the session; nothing on this side blocks later print calls when it is
     * false.
     */
    public final void setPrintEnabled(boolean enabled) {
        PrinterService service = printerService;
        if (service != null) {
            try {
                int session = this.sessionId;
                ((PrinterServiceProxy)service).setPrintEnabled(session, enabled);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Returns nothing, so the outcome of the query is not visible to the caller through this
     * method.
     */
    public final void queryStatus() {
        PrinterService service = printerService;
        if (service != null) {
            try {
                int session = this.sessionId;
                ((PrinterServiceProxy)service).queryStatus(session);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The fifth hand-built session-only transaction, using code 39 with the same parcel handling
     * as resetPrinter.
     */
    public final void restartPrinter() {
        PrinterService service = printerService;
        if (service != null) {
            try {
                int session = this.sessionId;
                PrinterServiceProxy proxy = (PrinterServiceProxy)service;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.imin.printer.INeoPrinterService");
                    data.writeInt(session);
                    // Because the call is synchronous, this blocks until the service answers or
                    // the binder reports a failure.
                    if (!proxy.remote.transact(39, data, reply, 0)) {
                        // Read but unused when the call is not handled.
                        int fallback = ServiceConstants.fallbackCode;
                    }
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * The byte array is passed through without copying or length checks; a null array is forwarded
     * as null.
     */
    public final void sendRawBytes(byte[] data) {
        PrinterService service = printerService;
        if (service != null) {
            try {
                int session = this.sessionId;
                ((PrinterServiceProxy)service).sendRawBytes(session, data);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Has the same empty-string default on a missing service or failure as the other String
     * getters.
     */
    public final String getVersion() {
        PrinterService service = printerService;
        String result;
        if (service != null) {
            try {
                int session = this.sessionId;
                result = ((PrinterServiceProxy)service).getVersion(session);
            } catch (RemoteException e) {
                e.printStackTrace();
                result = "";
            }
        } else {
            result = "";
        }

        return result;
    }

    public final void setTextStyle(int style) {
        PrinterService service = printerService;
        if (service != null) {
            try {
                int session = this.sessionId;
                ((PrinterServiceProxy)service).setTextStyle(session, style);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * This is a different remote call from getVersion. Both fall back to "", so an empty result
     * does not show which step failed.
     */
    public final String getFirmwareVersion() {
        PrinterService service = printerService;
        String result;
        if (service != null) {
            try {
                int session = this.sessionId;
                result = ((PrinterServiceProxy)service).getFirmwareVersion(session);
            } catch (RemoteException e) {
                e.printStackTrace();
                result = "";
            }
        } else {
            result = "";
        }

        return result;
    }

    public final void setCharacterSet(int set) {
        PrinterService service = printerService;
        if (service != null) {
            try {
                int session = this.sessionId;
                ((PrinterServiceProxy)service).setCharacterSet(session, set);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * false covers three cases: no service, a RemoteException, or a genuine not-connected answer.
     */
    public final boolean isPrinterConnected() {
        PrinterService service = printerService;
        boolean connected = false;
        if (service != null) {
            try {
                int session = this.sessionId;
                connected = ((PrinterServiceProxy)service).isPrinterConnected(session);
            } catch (RemoteException e) {
                e.printStackTrace();
            }

        }

        return connected;
    }


    public final void setLineSpacing(int spacing) {
        PrinterService service = printerService;
        if (service != null) {
            try {
                int session = this.sessionId;
                ((PrinterServiceProxy)service).setLineSpacing(session, spacing);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Builds a new empty list on each call so a missing service or failure yields an empty result
     * instead of null. The raw ArrayList leaves the element type unchecked.
     */
    public final ArrayList getPrintJobs() {
        ArrayList emptyList = new ArrayList();
        ArrayList result = emptyList;
        PrinterService service = printerService;
        if (service != null) {
            try {
                int session = this.sessionId;
                result = ((PrinterServiceProxy)service).getPrintJobs(session);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        return result;
    }


    public final void setPageWidth(int widthMm) {
        PrinterService service = printerService;
        if (service != null) {
            try {
                int session = this.sessionId;
                ((PrinterServiceProxy)service).setPageWidth(session, widthMm);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Uses the same empty-list fallback as getPrintJobs; each call allocates its own list.
     */
    public final ArrayList getStatusHistory() {
        ArrayList emptyList = new ArrayList();
        ArrayList result = emptyList;
        PrinterService service = printerService;
        if (service != null) {
            try {
                int session = this.sessionId;
                result = ((PrinterServiceProxy)service).getStatusHistory(session);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        return result;
    }

    /**
     * The density int goes out unvalidated; setDarkness and setHeatLevel are separate remote
     * calls.
     */
    public final void setPrintDensity(int density) {
        PrinterService service = printerService;
        if (service != null) {
            try {
                int session = this.sessionId;
                ((PrinterServiceProxy)service).setPrintDensity(session, density);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Returns -1 when no service is set or the call throws. A service that itself returns -1 is
     * indistinguishable from those cases.
     */
    public final int getPaperStatus() {
        int status = -1;
        PrinterService service = printerService;
        if (service != null) {
            try {
                int session = this.sessionId;
                status = ((PrinterServiceProxy)service).getPaperStatus(session);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        return status;
    }

    public final void setMarginLeft(int marginLeft) {
        PrinterService service = printerService;
        if (service != null) {
            try {
                int session = this.sessionId;
                ((PrinterServiceProxy)service).setMarginLeft(session, marginLeft);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Pairs with unregisterErrorListener, which must receive the same listener instance.
     */
    public final void registerErrorListener(listeners.StatusListener listener) {
        PrinterService service = printerService;
        if (service != null) {
            try {
                int session = this.sessionId;
                ((PrinterServiceProxy)service).registerErrorListener(session, listener);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

    }

    public final void setMarginTop(int marginTop) {
        PrinterService service = printerService;
        if (service != null) {
            try {
                int session = this.sessionId;
                ((PrinterServiceProxy)service).setMarginTop(session, marginTop);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

    }


    /**
     * Uses the same -1 fallback as getPaperStatus.
     */
    public final int getBatteryLevel() {
        int level = -1;
        PrinterService service = printerService;
        if (service != null) {
            try {
                int session = this.sessionId;
                level = ((PrinterServiceProxy)service).getBatteryLevel(session);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        return level;
    }

    public final void setMarginRight(int marginRight) {
        PrinterService service = printerService;
        if (service != null) {
            try {
                int session = this.sessionId;
                ((PrinterServiceProxy)service).setMarginRight(session, marginRight);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

    }


    /**
     * This is a distinct remote call from getFontList, though both return a fresh empty list on
     * failure.
     */
    public final ArrayList getSupportedFonts() {
        ArrayList emptyList = new ArrayList();
        ArrayList result = emptyList;
        PrinterService service = printerService;
        if (service != null) {
            try {
                int session = this.sessionId;
                result = ((PrinterServiceProxy)service).getSupportedFonts(session);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        return result;
    }


    public final void setMarginBottom(int marginBottom) {
        PrinterService service = printerService;
        if (service != null) {
            try {
                int session = this.sessionId;
                ((PrinterServiceProxy)service).setMarginBottom(session, marginBottom);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Takes the same StatusListener type as the other register methods. This class offers
     * unregister methods only for the status and error listeners.
     */
    public final void registerPrintListener(listeners.StatusListener listener) {
        PrinterService service = printerService;
        if (service != null) {
            try {
                int session = this.sessionId;
                ((PrinterServiceProxy)service).registerPrintListener(session, listener);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

    }

    public final void setLineWrap(int lineWrap) {
        PrinterService service = printerService;
        if (service != null) {
            try {
                int session = this.sessionId;
                ((PrinterServiceProxy)service).setLineWrap(session, lineWrap);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * The listener is registered under whatever sessionId holds at call time.
     */
    public final void registerPaperListener(listeners.StatusListener listener) {
        PrinterService service = printerService;
        if (service != null) {
            try {
                int session = this.sessionId;
                ((PrinterServiceProxy)service).registerPaperListener(session, listener);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

    }

    public final void setHeatLevel(int level) {
        PrinterService service = printerService;
        if (service != null) {
            try {
                int session = this.sessionId;
                ((PrinterServiceProxy)service).setHeatLevel(session, level);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Same forwarding pattern as the other listener registrations, keyed by the current session.
     */
    public final void registerTemperatureListener(listeners.StatusListener listener) {
        PrinterService service = printerService;
        if (service != null) {
            try {
                int session = this.sessionId;
                ((PrinterServiceProxy)service).registerTemperatureListener(session, listener);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

    }

    public final void setPrintDirection(int direction) {
        PrinterService service = printerService;
        if (service != null) {
            try {
                int session = this.sessionId;
                ((PrinterServiceProxy)service).setPrintDirection(session, direction);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * The listener is forwarded with the session; any later session change does not re-register
     * it.
     */
    public final void registerCoverListener(listeners.StatusListener listener) {
        PrinterService service = printerService;
        if (service != null) {
            try {
                int session = this.sessionId;
                ((PrinterServiceProxy)service).registerCoverListener(session, listener);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * The size int is sent unchanged; unlike setTextScaleX and setTextScaleY, which take floats,
     * this value is an int.
     */
    public final void setFontSize(int size) {
        PrinterService service = printerService;
        if (service != null) {
            try {
                int session = this.sessionId;
                ((PrinterServiceProxy)service).setFontSize(session, size);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * A failed or skipped call returns -1, which is also a possible real temperature reading. Use
     * isPrinterConnected to tell the two apart.
     */
    public final int getTemperature() {
        int temperature = -1;
        PrinterService service = printerService;
        if (service != null) {
            try {
                int session = this.sessionId;
                temperature = ((PrinterServiceProxy)service).getTemperature(session);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        return temperature;
    }


    public final void setPrintQuality(int quality) {
        PrinterService service = printerService;
        if (service != null) {
            try {
                int session = this.sessionId;
                ((PrinterServiceProxy)service).setPrintQuality(session, quality);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

    }


    /**
     * Uses the same fresh-empty-list fallback as getSupportedFonts, but through its own remote
     * call.
     */
    public final ArrayList getFontList() {
        ArrayList emptyList = new ArrayList();
        ArrayList result = emptyList;
        PrinterService service = printerService;
        if (service != null) {
            try {
                int session = this.sessionId;
                result = ((PrinterServiceProxy)service).getFontList(session);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        return result;
    }


    /**
     * The weight is an int, separate from the boolean sent by setPrintBold.
     */
    public final void setBoldWeight(int weight) {
        PrinterService service = printerService;
        if (service != null) {
            try {
                int session = this.sessionId;
                ((PrinterServiceProxy)service).setBoldWeight(session, weight);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Registered per session like the other listeners, so it should follow connectPrinter to get
     * the real session.
     */
    public final void registerConnectionListener(listeners.StatusListener listener) {
        PrinterService service = printerService;
        if (service != null) {
            try {
                int session = this.sessionId;
                ((PrinterServiceProxy)service).registerConnectionListener(session, listener);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Takes an int rather than a boolean and forwards it unchanged, so any value, not just 0 or 1,
     * reaches the service.
     */
    public final void setInverse(int enabled) {
        PrinterService service = printerService;
        if (service != null) {
            try {
                int session = this.sessionId;
                ((PrinterServiceProxy)service).setInverse(session, enabled);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

    }


    /**
     * Returns -1 when no service is set or the call fails.
     */
    public final int getPrinterState() {
        int state = -1;
        PrinterService service = printerService;
        if (service != null) {
            try {
                int session = this.sessionId;
                state = ((PrinterServiceProxy)service).getPrinterState(session);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        return state;
    }

    /**
     * Like setInverse, this sends an int flag with no range check.
     */
    public final void setUnderline(int enabled) {
        PrinterService service = printerService;
        if (service != null) {
            try {
                int session = this.sessionId;
                ((PrinterServiceProxy)service).setUnderline(session, enabled);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

    }


    /**
     * Returns a fresh empty list when there is no service or the call throws.
     */
    public final ArrayList getCommandHistory() {
        ArrayList emptyList = new ArrayList();
        ArrayList result = emptyList;
        PrinterService service = printerService;
        if (service != null) {
            try {
                int session = this.sessionId;
                result = ((PrinterServiceProxy)service).getCommandHistory(session);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        return result;
    }

    /**
     * A separate remote call from setCharacterSet, though both take a plain int.
     */
    public final void setCodePage(int codePage) {
        PrinterService service = printerService;
        if (service != null) {
            try {
                int session = this.sessionId;
                ((PrinterServiceProxy)service).setCodePage(session, codePage);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

    }


    /**
     * -1 signals a missing service or a failure; the count itself comes only from the service.
     */
    public final int getCutCount() {
        int count = -1;
        PrinterService service = printerService;
        if (service != null) {
            try {
                int session = this.sessionId;
                count = ((PrinterServiceProxy)service).getCutCount(session);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        return count;
    }


    public final void setDarkness(int darkness) {
        PrinterService service = printerService;
        if (service != null) {
            try {
                int session = this.sessionId;
                ((PrinterServiceProxy)service).setDarkness(session, darkness);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

    }


    /**
     * The counterpart of registerErrorListener, sending the listener with the current sessionId.
     */
    public final void unregisterErrorListener(listeners.StatusListener listener) {
        PrinterService service = printerService;
        if (service != null) {
            try {
                int session = this.sessionId;
                ((PrinterServiceProxy)service).unregisterErrorListener(session, listener);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * The spacing int goes out unchanged; printTextWithLayout passes its own charSpacing per call.
     */
    public final void setCharSpacing(int spacing) {
        PrinterService service = printerService;
        if (service != null) {
            try {
                int session = this.sessionId;
                ((PrinterServiceProxy)service).setCharSpacing(session, spacing);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Separate from getModel, with the same "" fallback on a missing service or a failure.
     */
    public final String getModelName() {
        PrinterService service = printerService;
        String result;
        if (service != null) {
            try {
                int session = this.sessionId;
                result = ((PrinterServiceProxy)service).getModelName(session);
            } catch (RemoteException e) {
                e.printStackTrace();
                result = "";
            }
        } else {
            result = "";
        }

        return result;
    }


    /**
     * The boolean is forwarded as is, while setPrintDirection sends a separate int direction.
     */
    public final void setReverseMode(boolean enabled) {
        PrinterService service = printerService;
        if (service != null) {
            try {
                int session = this.sessionId;
                ((PrinterServiceProxy)service).setReverseMode(session, enabled);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

    }



}
