/*
 * Turns the remote printer service into typed Java methods. Each method's lambda writes its
 * arguments, and the private call helper adds the token, runs one synchronous transaction, checks
 * for a service-side exception and reads the result through an Answer. The only state is the
 * binder. Every call obtains and recycles its own pair of parcels, so calls on different threads
 * never share a parcel. Parcels carry no field names, so the code and the argument order of each
 * method must match what the service reads. Two swapped writes would make the service read wrong
 * values without any error here.
 */
package printer2;

import android.graphics.Bitmap;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import callbacks.BarcodeCallback;
import callbacks.PrintCallback;
import callbacks.QrCodeCallback;
import callbacks.TaskCallback;
import callbacks.TextPrintCallback;
import listeners.StatusListener;

import java.util.ArrayList;

/**
 * The printer service's proxy over its binder. Each call writes the interface token, then its
 * arguments in its own order, transacts with its own code, reads the exception and then its result.
 * Codes 2, 21, 35, 38 and 39 are the ones PrinterHelper sends itself.
 */
public final class PrinterServiceProxy implements PrinterService {
    /**
     * The binder handed over in onServiceConnected. asBinder returns it, so the proxy can stand
     * wherever an IInterface is expected.
     */
    public final IBinder remote;

    public PrinterServiceProxy(IBinder remote) {
        this.remote = remote;
    }

    @Override
    public IBinder asBinder() {
        return remote;
    }

    /**
     * Writes one call's arguments after the interface token and before the transaction.
     */
    private interface Arguments {
        void write(Parcel data);
    }

    /**
     * Reads one call's result after the exception header. Method references such as
     * Parcel::readString fit it directly.
     */
    private interface Answer<T> {
        T read(Parcel reply);
    }

    /** The parcel steps of one call; answer is null for a call without a result. */
    private <T> T call(int code, Arguments arguments, Answer<T> answer) throws RemoteException {
        // Both parcels come from the platform pool and must each be recycled exactly once, which
        // the finally block does.
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            // The token goes first because the receiving side checks it before it reads any
            // argument.
            data.writeInterfaceToken(DESCRIPTOR);
            arguments.write(data);
            // Flag 0 makes the transaction synchronous: it returns only after the service has
            // written its reply. A dead remote process surfaces here as a RemoteException.
            remote.transact(code, data, reply, 0);
            // Rethrows any exception that the service wrote into the reply, so no result is read
            // from an error reply.
            reply.readException();
            // The result is read here, inside the try, because the reply parcel is recycled in
            // finally. Calls without a result get null, which their void wrappers ignore.
            return answer != null ? answer.read(reply) : null;
        } finally {
            // Runs even when transact or readException throws, so a failing call still returns its
            // parcels to the pool.
            reply.recycle();
            data.recycle();
        }
    }

    /** A bitmap as a nullable parcelable: a 0 for null, else a 1 and the bitmap. */
    private static void writeBitmap(Parcel data, Bitmap bitmap) {
        // The leading flag lets the receiver tell a null bitmap apart: null is written as the
        // single int 0.
        if (bitmap == null) {
            data.writeInt(0);
        } else {
            data.writeInt(1);
            // Flag 0 asks for a plain parcelable write, with no return-value handling.
            bitmap.writeToParcel(data, 0);
        }
    }

    public String getSerialNumber(int session) throws RemoteException {
        // readString gives null when the service wrote a null string, so the result can be null.
        return call(1, parcel -> parcel.writeInt(session), Parcel::readString);
    }

    public void setTextScaleX(int session, float scale) throws RemoteException {
        // The session comes first and the scale follows as a float. setTextScaleY (5) uses the
        // same layout.
        call(3, parcel -> { parcel.writeInt(session); parcel.writeFloat(scale); }, null);
    }

    public String getModel(int session) throws RemoteException {
        return call(4, parcel -> parcel.writeInt(session), Parcel::readString);
    }

    public void setTextScaleY(int session, float scale) throws RemoteException {
        call(5, parcel -> { parcel.writeInt(session); parcel.writeFloat(scale); }, null);
    }

    public int connectPrinter(String printerName) throws RemoteException {
        // The only call here that writes no session int first. It sends just the name and returns
        // whatever int the service writes back.
        return call(6, parcel -> parcel.writeString(printerName), Parcel::readInt);
    }

    public void setPrintSpeed(int session, int speed) throws RemoteException {
        call(7, parcel -> { parcel.writeInt(session); parcel.writeInt(speed); }, null);
    }

    public void setCutterEnabled(int session, boolean enabled) throws RemoteException {
        // Booleans are sent as ints 1 or 0. The bold, auto-feed, print-enabled and reverse-mode
        // setters follow the same rule.
        call(8, parcel -> { parcel.writeInt(session); parcel.writeInt(enabled ? 1 : 0); }, null);
    }

    public void setPrintCallback(int session, PrintCallback callback) throws RemoteException {
        // A null callback is written as a null binder. A non-null one is passed as its binder so
        // the service can call back into this process.
        call(9, parcel -> { parcel.writeInt(session); parcel.writeStrongBinder(callback != null ? callback.asBinder() : null); }, null);
    }

    public void setPaperType(int session, int type) throws RemoteException {
        call(10, parcel -> { parcel.writeInt(session); parcel.writeInt(type); }, null);
    }

    public void printTextWithCallback(int session, String text, TextPrintCallback callback) throws RemoteException {
        // Text goes before the callback binder. printBarcode (13) and printQrCode (15) use the
        // same session, string, binder order.
        call(11, parcel -> { parcel.writeInt(session); parcel.writeString(text); parcel.writeStrongBinder(callback != null ? callback.asBinder() : null); }, null);
    }

    public void setFontFamily(int session, String fontFamily) throws RemoteException {
        call(12, parcel -> { parcel.writeInt(session); parcel.writeString(fontFamily); }, null);
    }

    public void printBarcode(int session, String data, BarcodeCallback callback) throws RemoteException {
        call(13, parcel -> { parcel.writeInt(session); parcel.writeString(data); parcel.writeStrongBinder(callback != null ? callback.asBinder() : null); }, null);
    }

    public void setPrintBold(int session, boolean bold) throws RemoteException {
        call(14, parcel -> { parcel.writeInt(session); parcel.writeInt(bold ? 1 : 0); }, null);
    }

    public void printQrCode(int session, String data, QrCodeCallback callback) throws RemoteException {
        call(15, parcel -> { parcel.writeInt(session); parcel.writeString(data); parcel.writeStrongBinder(callback != null ? callback.asBinder() : null); }, null);
    }

    public void registerStatusListener(int session, StatusListener listener) throws RemoteException {
        // unregisterStatusListener (18) writes exactly the same session and binder fields, just
        // under its own code.
        call(16, parcel -> { parcel.writeInt(session); parcel.writeStrongBinder(listener != null ? listener.asBinder() : null); }, null);
    }

    public void registerTaskCallback(int session, TaskCallback callback) throws RemoteException {
        call(17, parcel -> { parcel.writeInt(session); parcel.writeStrongBinder(callback != null ? callback.asBinder() : null); }, null);
    }

    public void unregisterStatusListener(int session, StatusListener listener) throws RemoteException {
        call(18, parcel -> { parcel.writeInt(session); parcel.writeStrongBinder(listener != null ? listener.asBinder() : null); }, null);
    }

    public void setBufferSize(int session, int size) throws RemoteException {
        call(19, parcel -> { parcel.writeInt(session); parcel.writeInt(size); }, null);
    }

    public void printTextAtPosition(String text, int session, int position) throws RemoteException {
        // Here the text comes before the session, unlike most calls. printBarcodeSized (29),
        // printLineWithSpacing (31) and printTextWithPosition (37) also start with a string, so
        // that order must be kept.
        call(20, parcel -> { parcel.writeString(text); parcel.writeInt(session); parcel.writeInt(position); }, null);
    }

    public void printTextLine(int session, int align, int style, String text) throws RemoteException {
        call(22, parcel -> { parcel.writeInt(session); parcel.writeInt(align); parcel.writeInt(style); parcel.writeString(text); }, null);
    }

    public void printTextWithLayout(int session, String text, int align, int style, int lineSpacing, int wordSpacing, int charSpacing) throws RemoteException {
        // Seven values in a fixed order; all spacing arguments are ints, not the floats used by
        // the scale setters.
        call(23, parcel -> { parcel.writeInt(session); parcel.writeString(text); parcel.writeInt(align); parcel.writeInt(style); parcel.writeInt(lineSpacing); parcel.writeInt(wordSpacing); parcel.writeInt(charSpacing); }, null);
    }

    public void printBitmap(Bitmap bitmap, int session) throws RemoteException {
        // The bitmap, with its 0/1 presence flag, comes before the session. printBitmapWithMode
        // (25) appends the mode after the session.
        call(24, parcel -> { writeBitmap(parcel, bitmap); parcel.writeInt(session); }, null);
    }

    public void printBitmapWithMode(Bitmap bitmap, int session, int mode) throws RemoteException {
        call(25, parcel -> { writeBitmap(parcel, bitmap); parcel.writeInt(session); parcel.writeInt(mode); }, null);
    }

    public void printTable(int session, String[] headers, int[] colWidths, int[] alignments, int[] styles) throws RemoteException {
        // Each array is written with its length first, and a null array is written as length -1.
        // The four arrays are sent as given, with no check that their lengths agree.
        call(26, parcel -> { parcel.writeInt(session); parcel.writeStringArray(headers); parcel.writeIntArray(colWidths); parcel.writeIntArray(alignments); parcel.writeIntArray(styles); }, null);
    }

    public void printMultiColumnText(int session, String[] columns, int[] colWidths, int[] alignments, int[] styles) throws RemoteException {
        call(27, parcel -> { parcel.writeInt(session); parcel.writeStringArray(columns); parcel.writeIntArray(colWidths); parcel.writeIntArray(alignments); parcel.writeIntArray(styles); }, null);
    }

    public void printKeyValue(int session, String key, String value) throws RemoteException {
        call(28, parcel -> { parcel.writeInt(session); parcel.writeString(key); parcel.writeString(value); }, null);
    }

    public void printBarcodeSized(String content, int session, int widthDots, int heightDots, int type) throws RemoteException {
        // Content goes first, then the session and three ints in the order width, height, type.
        call(29, parcel -> { parcel.writeString(content); parcel.writeInt(session); parcel.writeInt(widthDots); parcel.writeInt(heightDots); parcel.writeInt(type); }, null);
    }

    public void printDataLine(int session, String data) throws RemoteException {
        call(30, parcel -> { parcel.writeInt(session); parcel.writeString(data); }, null);
    }

    public void printLineWithSpacing(String text, int session, int spacing) throws RemoteException {
        call(31, parcel -> { parcel.writeString(text); parcel.writeInt(session); parcel.writeInt(spacing); }, null);
    }

    public void closeService(int session) throws RemoteException {
        // Sends only the session and expects no result beyond the exception header.
        call(32, parcel -> parcel.writeInt(session), null);
    }

    public void setFontStyle(int session, String fontStyle) throws RemoteException {
        call(33, parcel -> { parcel.writeInt(session); parcel.writeString(fontStyle); }, null);
    }

    public void sendRawText(int session, String text) throws RemoteException {
        call(34, parcel -> { parcel.writeInt(session); parcel.writeString(text); }, null);
    }

    public void setAutoFeed(int session, boolean enabled) throws RemoteException {
        call(36, parcel -> { parcel.writeInt(session); parcel.writeInt(enabled ? 1 : 0); }, null);
    }

    public void printTextWithPosition(String text, int session, int alignment) throws RemoteException {
        call(37, parcel -> { parcel.writeString(text); parcel.writeInt(session); parcel.writeInt(alignment); }, null);
    }

    public void setPrintEnabled(int session, boolean enabled) throws RemoteException {
        call(40, parcel -> { parcel.writeInt(session); parcel.writeInt(enabled ? 1 : 0); }, null);
    }

    public void queryStatus(int session) throws RemoteException {
        call(41, parcel -> parcel.writeInt(session), null);
    }

    public void sendRawBytes(int session, byte[] data) throws RemoteException {
        // writeByteArray sends the length and then the bytes; a null array is written as length
        // -1.
        call(42, parcel -> { parcel.writeInt(session); parcel.writeByteArray(data); }, null);
    }

    public String getVersion(int session) throws RemoteException {
        return call(43, parcel -> parcel.writeInt(session), Parcel::readString);
    }

    public void setTextStyle(int session, int style) throws RemoteException {
        call(44, parcel -> { parcel.writeInt(session); parcel.writeInt(style); }, null);
    }

    public String getFirmwareVersion(int session) throws RemoteException {
        return call(45, parcel -> parcel.writeInt(session), Parcel::readString);
    }

    public void setCharacterSet(int session, int set) throws RemoteException {
        call(46, parcel -> { parcel.writeInt(session); parcel.writeInt(set); }, null);
    }

    public boolean isPrinterConnected(int session) throws RemoteException {
        // Any non-zero int counts as connected, e.g. a reply of 2 gives true.
        return call(47, parcel -> parcel.writeInt(session), reply -> reply.readInt() != 0);
    }

    public void setLineSpacing(int session, int spacing) throws RemoteException {
        call(48, parcel -> { parcel.writeInt(session); parcel.writeInt(spacing); }, null);
    }

    public ArrayList getPrintJobs(int session) throws RemoteException {
        // createStringArrayList builds a new list from the reply and returns null when the service
        // wrote a null list. The status history, font, supported-font and command history getters
        // read the same way.
        return call(49, parcel -> parcel.writeInt(session), Parcel::createStringArrayList);
    }

    public void setPageWidth(int session, int widthMm) throws RemoteException {
        call(50, parcel -> { parcel.writeInt(session); parcel.writeInt(widthMm); }, null);
    }

    public ArrayList getStatusHistory(int session) throws RemoteException {
        return call(51, parcel -> parcel.writeInt(session), Parcel::createStringArrayList);
    }

    public void setPrintDensity(int session, int density) throws RemoteException {
        call(52, parcel -> { parcel.writeInt(session); parcel.writeInt(density); }, null);
    }

    public int getPaperStatus(int session) throws RemoteException {
        // Returns the int exactly as the service wrote it; getBatteryLevel, getTemperature,
        // getPrinterState and getCutCount do the same.
        return call(53, parcel -> parcel.writeInt(session), Parcel::readInt);
    }

    public void setMarginLeft(int session, int marginLeft) throws RemoteException {
        call(54, parcel -> { parcel.writeInt(session); parcel.writeInt(marginLeft); }, null);
    }

    public void registerErrorListener(int session, StatusListener listener) throws RemoteException {
        // registerErrorListener (55) and unregisterErrorListener (81) write the same session and
        // binder fields. The other register methods differ only in code.
        call(55, parcel -> { parcel.writeInt(session); parcel.writeStrongBinder(listener != null ? listener.asBinder() : null); }, null);
    }

    public void setMarginTop(int session, int marginTop) throws RemoteException {
        call(56, parcel -> { parcel.writeInt(session); parcel.writeInt(marginTop); }, null);
    }

    public int getBatteryLevel(int session) throws RemoteException {
        return call(57, parcel -> parcel.writeInt(session), Parcel::readInt);
    }

    public void setMarginRight(int session, int marginRight) throws RemoteException {
        call(58, parcel -> { parcel.writeInt(session); parcel.writeInt(marginRight); }, null);
    }

    public ArrayList getSupportedFonts(int session) throws RemoteException {
        return call(59, parcel -> parcel.writeInt(session), Parcel::createStringArrayList);
    }

    public void setMarginBottom(int session, int marginBottom) throws RemoteException {
        call(60, parcel -> { parcel.writeInt(session); parcel.writeInt(marginBottom); }, null);
    }

    public void registerPrintListener(int session, StatusListener listener) throws RemoteException {
        call(61, parcel -> { parcel.writeInt(session); parcel.writeStrongBinder(listener != null ? listener.asBinder() : null); }, null);
    }

    public void setLineWrap(int session, int lineWrap) throws RemoteException {
        call(62, parcel -> { parcel.writeInt(session); parcel.writeInt(lineWrap); }, null);
    }

    public void registerPaperListener(int session, StatusListener listener) throws RemoteException {
        call(63, parcel -> { parcel.writeInt(session); parcel.writeStrongBinder(listener != null ? listener.asBinder() : null); }, null);
    }

    public void setHeatLevel(int session, int level) throws RemoteException {
        call(64, parcel -> { parcel.writeInt(session); parcel.writeInt(level); }, null);
    }

    public void registerTemperatureListener(int session, StatusListener listener) throws RemoteException {
        call(65, parcel -> { parcel.writeInt(session); parcel.writeStrongBinder(listener != null ? listener.asBinder() : null); }, null);
    }

    public void setPrintDirection(int session, int direction) throws RemoteException {
        call(66, parcel -> { parcel.writeInt(session); parcel.writeInt(direction); }, null);
    }

    public void registerCoverListener(int session, StatusListener listener) throws RemoteException {
        call(67, parcel -> { parcel.writeInt(session); parcel.writeStrongBinder(listener != null ? listener.asBinder() : null); }, null);
    }

    public void setFontSize(int session, int size) throws RemoteException {
        call(68, parcel -> { parcel.writeInt(session); parcel.writeInt(size); }, null);
    }

    public int getTemperature(int session) throws RemoteException {
        return call(69, parcel -> parcel.writeInt(session), Parcel::readInt);
    }

    public void setPrintQuality(int session, int quality) throws RemoteException {
        call(70, parcel -> { parcel.writeInt(session); parcel.writeInt(quality); }, null);
    }

    public ArrayList getFontList(int session) throws RemoteException {
        return call(71, parcel -> parcel.writeInt(session), Parcel::createStringArrayList);
    }

    public void setBoldWeight(int session, int weight) throws RemoteException {
        call(72, parcel -> { parcel.writeInt(session); parcel.writeInt(weight); }, null);
    }

    public void registerConnectionListener(int session, StatusListener listener) throws RemoteException {
        call(73, parcel -> { parcel.writeInt(session); parcel.writeStrongBinder(listener != null ? listener.asBinder() : null); }, null);
    }

    public void setInverse(int session, int enabled) throws RemoteException {
        // Unlike the boolean setters, the int is passed through unchanged, so the caller picks the
        // value. setUnderline (76) does the same.
        call(74, parcel -> { parcel.writeInt(session); parcel.writeInt(enabled); }, null);
    }

    public int getPrinterState(int session) throws RemoteException {
        return call(75, parcel -> parcel.writeInt(session), Parcel::readInt);
    }

    public void setUnderline(int session, int enabled) throws RemoteException {
        call(76, parcel -> { parcel.writeInt(session); parcel.writeInt(enabled); }, null);
    }

    public ArrayList getCommandHistory(int session) throws RemoteException {
        return call(77, parcel -> parcel.writeInt(session), Parcel::createStringArrayList);
    }

    public void setCodePage(int session, int codePage) throws RemoteException {
        call(78, parcel -> { parcel.writeInt(session); parcel.writeInt(codePage); }, null);
    }

    public int getCutCount(int session) throws RemoteException {
        return call(79, parcel -> parcel.writeInt(session), Parcel::readInt);
    }

    public void setDarkness(int session, int darkness) throws RemoteException {
        call(80, parcel -> { parcel.writeInt(session); parcel.writeInt(darkness); }, null);
    }

    public void unregisterErrorListener(int session, StatusListener listener) throws RemoteException {
        call(81, parcel -> { parcel.writeInt(session); parcel.writeStrongBinder(listener != null ? listener.asBinder() : null); }, null);
    }

    public void setCharSpacing(int session, int spacing) throws RemoteException {
        call(82, parcel -> { parcel.writeInt(session); parcel.writeInt(spacing); }, null);
    }

    public String getModelName(int session) throws RemoteException {
        return call(83, parcel -> parcel.writeInt(session), Parcel::readString);
    }

    public void setReverseMode(int session, boolean enabled) throws RemoteException {
        call(84, parcel -> { parcel.writeInt(session); parcel.writeInt(enabled ? 1 : 0); }, null);
    }
}
