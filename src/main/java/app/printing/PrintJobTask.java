/*
 * A single Runnable type whose selector picks one of several unrelated jobs, reading its four
 * generic object fields as whatever that job needs. Selector 0 delivers a deferred method-channel
 * error. Selector 1 rasterizes PDF bytes page by page, posting each page's pixels and then a
 * completion message to the main looper. Selector 2 releases a camera capture session, and
 * selectors 3 to 5 forward capture events to a wrapped callback. Any other selector writes bytes
 * to a printer connection and reports the outcome on the plugin's main handler.
 */
package app.printing;

import errors.ErrorRunnable;

import android.bluetooth.BluetoothSocket;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.pdf.PdfRenderer;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import androidx.camera.core.impl.DeferrableSurface;

import camera.CameraImpl;
import camera.CaptureCallbackWrapper;
import camera.CaptureSession;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;

import futures.ListFuture;

import io.flutter.plugin.common.MethodChannel.Result;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import kotlin.Pair;
import kotlin.collections.MapsKt;

import printing.PageReadyRunnable;
import printing.PrintingJob;
import printing.RasterDoneRunnable;

import app.printing2.ConnectionState;
import app.printing2.DisconnectNotifier;
import app.printing2.EscPosPrinterPlugin;
import app.printing2.IoErrorNotifier;
import app.printing2.PrintSuccessNotifier;
import app.printing2.TimeoutNotifier;

/**
 * Callers must pass objects of the exact types the chosen case casts to, or run throws
 * ClassCastException.
 */
public final class PrintJobTask implements Runnable {
    public final int selector;
    public final Object target;
    public final Object argument;
    public final Object extra;
    public final Object callback;

    public PrintJobTask(Object target, Object argument, Object extra, Object callback, int selector) {
        this.selector = selector;
        this.target = target;
        this.argument = argument;
        this.extra = extra;
        this.callback = callback;
    }

    @Override
    public final void run() {
        switch (this.selector) {
            case 0:
                // In this case argument holds the error code, extra holds the message and callback
                // holds the details object.
                MainThreadCallback owner = (MainThreadCallback) target;
                Result resultCallback = owner.callback;
                String code = (String) argument;
                String message = (String) extra;
                resultCallback.error(code, message, callback);
                return;
            case 1:
                // In this case argument holds the PDF bytes, extra holds an optional list of page
                // indices and callback holds the scale factor.
                byte[] documentBytes = (byte[]) argument;
                Double scale = (Double) callback;
                PrintingJob job = (PrintingJob) target;
                String errorMessage;
                try {
                    // The renderer reads from a file descriptor, so the bytes are first written to
                    // a temporary file in the app's cache directory, with the default suffix
                    // because none is given.
                    File output = File.createTempFile("printing", null, job.context.getCacheDir());
                    FileOutputStream fos = new FileOutputStream(output);
                    fos.write(documentBytes);
                    fos.close();
                    FileInputStream input = new FileInputStream(output);
                    // Duplicating the descriptor gives the renderer its own handle, so the stream
                    // can be closed on the next line.
                    ParcelFileDescriptor descriptor = ParcelFileDescriptor.dup(input.getFD());
                    input.close();
                    // Deleting while the duplicated descriptor is open keeps the data readable for
                    // the renderer and leaves no file behind, even if the document is unreadable.
                    if (!output.delete()) {
                        Log.e("PDF", "Unable to delete temporary file");
                    }
                    PdfRenderer renderer;
                    try {
                        renderer = new PdfRenderer(descriptor);
                    } catch (IOException e) {
                        descriptor.close();
                        throw e;
                    }
                    // Without a page list every page of the document is rendered
                    ArrayList pages = (ArrayList) extra;
                    int pageCount = pages != null ? pages.size() : renderer.getPageCount();
                    for (int i = 0; i < pageCount; i++) {
                        PdfRenderer.Page page = renderer.openPage(pages == null ? i
                                : ((Integer) pages.get(i)).intValue());
                        // Sizes truncate toward zero. For example, a 595 by 842 page at scale 1.5
                        // gives 892.5, so the bitmap is 892 by 1263. The matrix applies the same
                        // scale, so the content fills the bitmap.
                        int width = (int) (page.getWidth() * scale);
                        int height = (int) (page.getHeight() * scale);
                        Matrix matrix = new Matrix();
                        matrix.setScale(scale.floatValue(), scale.floatValue());
                        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                        page.render(bitmap, null, matrix, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                        page.close();
                        // ARGB_8888 uses four bytes per pixel
                        ByteBuffer buffer = ByteBuffer.allocate(width * 4 * height);
                        bitmap.copyPixelsToBuffer(buffer);
                        // The pixels now live in the buffer, so the bitmap's own memory is
                        // released before the next page is rendered.
                        bitmap.recycle();
                        // Each page goes to the main looper as soon as it is ready, while
                        // rendering stays on whichever thread runs this task.
                        new Handler(Looper.getMainLooper()).post(new PageReadyRunnable(job, buffer, width, height));
                    }
                    renderer.close();
                    // A null message tells the completion runnable that every page rendered.
                    errorMessage = null;
                } catch (IOException e) {
                    e.printStackTrace();
                    errorMessage = e.getMessage();
                }
                // This runs after success and after an IOException alike, and it is posted after
                // every page to the same looper, so it arrives after all of them.
                new Handler(Looper.getMainLooper()).post(new RasterDoneRunnable(job, errorMessage, 0));
                return;
            case 2:
                CameraImpl camera = (CameraImpl) target;
                // Removing the session from this set first means the camera no longer counts it as
                // waiting to close.
                HashSet pending = camera.configuringForClose;
                CaptureSession session = (CaptureSession) argument;
                pending.remove(session);
                ListenableFuture future = camera.releaseSession(session);
                DeferrableSurface surface = (DeferrableSurface) extra;
                surface.close();
                // The combined future waits for both the session release and the surface
                // termination. Wrapping the surface future keeps a cancel of the combined future
                // from cancelling it.
                List futures = Arrays.asList(future, Futures.nonCancellationPropagating(surface.terminationFuture));
                ListFuture chain = new ListFuture(new ArrayList<>(futures), false, MoreExecutors.directExecutor());
                // The callback runs on whichever thread completes the last of the two futures.
                chain.addListener((Runnable) callback, MoreExecutors.directExecutor());
                return;
            case 3:
                // Cases 3 to 5 take the capture session from argument, the request from extra and
                // the result or failure from callback.
                CaptureCallbackWrapper completedTarget = (CaptureCallbackWrapper) target;
                completedTarget.wrappedCallback.onCaptureCompleted((CameraCaptureSession) argument, (CaptureRequest) extra, (TotalCaptureResult) callback);
                return;
            case 4:
                CaptureCallbackWrapper progressTarget = (CaptureCallbackWrapper) target;
                progressTarget.wrappedCallback.onCaptureProgressed((CameraCaptureSession) argument, (CaptureRequest) extra, (CaptureResult) callback);
                return;
            case 5:
                CaptureCallbackWrapper failureTarget = (CaptureCallbackWrapper) target;
                failureTarget.wrappedCallback.onCaptureFailed((CameraCaptureSession) argument, (CaptureRequest) extra, (CaptureFailure) callback);
                return;
            default:
                // In this case target is the connection, argument holds the bytes to send, extra
                // holds the plugin and callback holds the method-channel result.
                ConnectionState connection = (ConnectionState) target;
                byte[] finalData = (byte[]) argument;
                EscPosPrinterPlugin plugin = (EscPosPrinterPlugin) extra;
                Result result = (Result) callback;
                try {
                    try {
                        OutputStream outputStream = connection.outputStream;
                        if (outputStream != null) {
                            outputStream.write(finalData);
                        } else {
                            // A missing stream is treated as a closed socket, so it goes through
                            // the same full teardown as a real socket error.
                            throw new SocketException("Socket is closed");
                        }
                        OutputStream outputStream2 = connection.outputStream;
                        if (outputStream2 != null) {
                            outputStream2.flush();
                        }
                        // The response reports code 0 with a fixed status map (online, cover
                        // closed, zero paper, error and battery values); none of it is read from
                        // the printer.
                        Pair[] response = new Pair[3];
                        response[0] = new Pair("code", 0);
                        Pair[] status = new Pair[7];
                        status[0] = new Pair("connection", 0);
                        status[1] = new Pair("online", Boolean.TRUE);
                        status[2] = new Pair("coverOpen", Boolean.FALSE);
                        status[3] = new Pair("paper", 0);
                        status[4] = new Pair("drawerOpen", Boolean.FALSE);
                        status[5] = new Pair("errorStatus", 0);
                        status[6] = new Pair("batteryLevel", 0);
                        response[1] = new Pair("status", MapsKt.mapOf(status));
                        // The job id is the current epoch time in milliseconds as a decimal
                        // string.
                        String printJobId = String.valueOf(System.currentTimeMillis());
                        response[2] = new Pair("printJobId", printJobId);
                        Map responseMap = MapsKt.mapOf(response);
                        plugin.mainHandler.post(new PrintSuccessNotifier(result, responseMap, 1));
                    } catch (SocketException err) {
                        // Both sockets are closed, with errors ignored, and the fields are
                        // cleared. The connection is then dropped from the plugin's map under its
                        // target key, so later lookups no longer find it.
                        connection.connected = false;
                        try {
                            Socket socket = connection.socket;
                            if (socket != null) {
                                socket.close();
                            }
                        } catch (Exception ignored) {
                        }
                        try {
                            BluetoothSocket bluetoothSocket = connection.bluetoothSocket;
                            if (bluetoothSocket != null) {
                                bluetoothSocket.close();
                            }
                        } catch (Exception ignored) {
                        }
                        connection.outputStream = null;
                        connection.socket = null;
                        connection.bluetoothSocket = null;
                        plugin.connections.remove(connection.target);
                        plugin.mainHandler.post(new DisconnectNotifier(result, err, 2));
                    } catch (SocketTimeoutException err2) {
                        // A timeout or any other I/O error only marks the connection as not
                        // connected; the sockets and the map entry stay in place.
                        connection.connected = false;
                        plugin.mainHandler.post(new TimeoutNotifier(result, err2, 2));
                    } catch (IOException err3) {
                        connection.connected = false;
                        plugin.mainHandler.post(new IoErrorNotifier(result, err3, 2));
                    }
                } catch (Exception err4) {
                    // Errors other than IOException still reach the callback, through ErrorRunnable.
                    plugin.mainHandler.post(new ErrorRunnable(result, err4, 15));
                }
                return;
        }
    }
}
