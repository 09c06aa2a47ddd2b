/*
 * Serves a Flutter method channel for a printer, and also hosts zoom and sign-in helpers that
 * reuse the same loosely typed fields. Command-building calls encode their arguments into printer
 * bytes, append them to an in-memory buffer and reply at once. Calls that touch the device, such
 * as connect, sendData, status and settings, are queued on the executor as ConnectTask,
 * PrinterWriteTask or PdfSendTask, which receive the Result and reply later. sendData and
 * printFromPdfUrl first probe the socket with isConnectionAlive and clear connected when it fails,
 * and addImage relies on toRasterBytes to turn a Bitmap into a one-bit raster command. On the zoom
 * side, createZoomHandler picks a ratio-based or crop-based ZoomHandler by API level, and setZoom
 * publishes values through LiveData before applying them.
 */
package app.printer2;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.camera2.CameraCharacteristics;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Range;

import androidx.lifecycle.MutableLiveData;

import apiclient.ApiClient;
import app.printing2.ConnectTask;
import app.printing2.PdfSendTask;
import app.printing2.PrinterWriteTask;

import camera.SessionControl;
import camera.ZoomHandler;
import camera.ZoomStateHolder;
import cameracompat.CharacteristicsReader;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import common.ConnectionOutcome;
import connection.ConnectionResultListener;
import connection.ThreadChecks;
import errors.CameraInactiveException;
import futures.FutureCompleter;
import kotlin.ranges.RangesKt;
import io.flutter.plugin.common.MethodChannel.Result;
import runnables.DispatchRunnable;
import kotlin.text.Charsets;
import zoom.ZoomValue;
import zoomcrop.CropZoomControl;
import zoomratio.RatioZoomControl;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Map;
import java.util.concurrent.ExecutorService;

/**
 * Each instance plays one role, and every cast of a shared field below assumes that role's type;
 * casting a field that holds another role's object throws ClassCastException.
 */
public final class PrinterPlugin implements MethodChannel.MethodCallHandler, ConnectionResultListener {
    // Shared slots; their runtime types depend on the role this instance plays.
    public boolean connected;
    /**
     * Holds the ExecutorService that runs the channel's queued tasks, or the SessionControl that
     * setZoom refreshes.
     */
    public Object executor;
    /**
     * Holds the Handler given to the constructor, or the ApiKey that handleSignInFailure looks up
     * in the manager's map.
     */
    public Object key;
    /**
     * Holds the Socket probed by isConnectionAlive, or the ZoomStateHolder that setZoom resets and
     * locks on.
     */
    public Object socket;
    /**
     * Holds the MutableLiveData that publishZoom writes to, or the OutputStream whose presence
     * sendData and printFromPdfUrl require.
     */
    public Object stateLiveData;
    /**
     * Holds the command buffer in the channel role, the ApiManager for connection callbacks, or
     * the ZoomHandler for setZoom.
     */
    public Object host;

    /**
     * The Epson channel's handler: jobs run on executor, answers are posted to handler, and host is
     * the command buffer that the add… calls fill and sendData flushes.
     */
    public PrinterPlugin(Context context, ExecutorService executor, Handler handler) {
        this.executor = executor;
        this.key = handler;
        // The buffer starts empty, each command-building call appends in call order, and
        // clearCommandBuffer empties it again.
        this.host = new ByteArrayOutputStream();
    }

    // API 30+ exposes a zoom ratio range; otherwise zoom falls back to crop regions.
    public static ZoomHandler createZoomHandler(CharacteristicsReader characteristics) {
        // Ratio zoom is tried only on API 30 and later; older devices go straight to the crop
        // path.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            Range range;
            // If reading the key throws AssertionError, it is logged and handled like a null
            // range, so control falls through to the crop path.
            try {
                range = (Range) characteristics.get(CameraCharacteristics.CONTROL_ZOOM_RATIO_RANGE);
            } catch (AssertionError e) {
                android.util.Log.w("ZoomControl",
                        "AssertionError, fail to get camera characteristic.", e);
                range = null;
            }
            if (range != null) {
                RatioZoomControl ratioZoom = new RatioZoomControl();
                // Current and target ratio both start at 1.0, the unzoomed ratio.
                ratioZoom.currentRatio = 1.0F;
                ratioZoom.targetRatio = 1.0F;
                ratioZoom.ratioRange = (Range) characteristics.get(CameraCharacteristics.CONTROL_ZOOM_RATIO_RANGE);
                return ratioZoom;
            }
        }
        // Reached below API 30 or when the ratio range is null; both crop regions start unset and
        // the characteristics reader is kept on the control.
        CropZoomControl cropZoom = new CropZoomControl();
        cropZoom.cropRegion = null;
        cropZoom.pendingCropRegion = null;
        cropZoom.characteristics = characteristics;
        return cropZoom;
    }

    /**
     * Hands the outcome, together with 7 and false, to a DispatchRunnable posted on the
     * ApiManager's handler, so the work runs on that handler's thread rather than the caller's.
     */
    @Override
    public void onConnectionResult(ConnectionOutcome outcome) {
        ((ApiManager) host).handler.post(new DispatchRunnable(this, outcome, 7, false));
    }

    /**
     * True only when connected is set and the socket exists, is open and connected, and neither
     * direction is shut down. A locally closed socket still reports isConnected as true, so the
     * isClosed test is what catches it, and any exception from these checks also yields false.
     */
    public boolean isConnectionAlive() {
        if (connected) {
            Socket current = (Socket) this.socket;
            if (current != null) {
                try {
                    if (!current.isClosed()) {
                        if (current.isConnected()) {
                            if (!current.isInputShutdown()) {
                                return !current.isOutputShutdown();
                            }
                        }
                    }
                } catch (Exception e) {}
            }
        }
        return false;
    }

    /**
     * With the camera inactive, the state is reset and the default value published before the
     * completer fails; otherwise the requested value is published first, then applied, then the
     * session is refreshed.
     */
    public void setZoom(FutureCompleter completer, ZoomValue zoom) {
        if (!connected) {
            ZoomValue resetZoom;
            // Reset and snapshot share one lock on the holder, so no other block synchronized on
            // it can change the state between them; publishing happens after the lock is released.
            synchronized ((ZoomStateHolder) socket) {
                ((ZoomStateHolder) socket).resetToDefaults();
                resetZoom = ZoomValue.from((ZoomStateHolder) socket);
            }
            publishZoom(resetZoom);
            completer.fail(new CameraInactiveException("Camera is not active."));
            return;
        }
        // Observers see the requested zoom before applyZoom settles the completer.
        publishZoom(zoom);
        ((ZoomHandler) host).applyZoom(zoom.zoomRatio, completer);
        ((SessionControl) this.executor).refreshSession();
    }

    // Updates synchronously on the main thread, otherwise posts the value.
    public void publishZoom(ZoomValue zoom) {
        Looper looper = Looper.myLooper();
        Looper mainLooper = Looper.getMainLooper();
        MutableLiveData liveData = (MutableLiveData) this.stateLiveData;
        // LiveData.setValue is allowed only on the main thread and delivers at once; postValue
        // works from any thread but delivers later, and a newer post made before delivery replaces
        // the older one.
        if (looper == mainLooper) {
            liveData.setValue(zoom);
            return;
        }
        liveData.postValue(zoom);
    }

    /**
     * Does nothing when no ApiConnection is registered under key.
     */
    public void handleSignInFailure(ConnectionOutcome outcome) {
        ApiConnection apiConnection = (ApiConnection) ((ApiManager) host).apiConnections.get((ApiKey) key);
        if (apiConnection != null) {
            // The thread check runs against the connection's own manager handler before any state
            // is changed.
            ThreadChecks.checkOnHandlerThread(apiConnection.manager.handler);
            ApiClient client = apiConnection.client;
            // The client is disconnected first, with a reason naming its class and the outcome,
            // and only then is the failure passed to the connection with a null second argument.
            client.disconnect("onSignInFailed for " + client.getClass().getName() + " with " + outcome);
            apiConnection.handleConnectionFailed(outcome, null);
        }
    }

    /**
     * A null or unknown method name, or a hash match whose name differs, falls through to
     * notImplemented. Buffer calls reply before returning, while calls handed to a task return
     * without replying and leave the single reply to that task.
     */
    @Override
    public void onMethodCall(MethodCall call, Result result) {
        String method = call.method;
        if (method != null) {
            // The hash picks a case and equals confirms it, because different strings can share a
            // hash code.
            switch (method.hashCode()) {
                case -2008264353:
                    if (method.equals("getMaintenanceCounter")) {
                        Integer counterType = (Integer) call.argument("type");
                        ExecutorService executorService = (ExecutorService) this.executor;

                        // PrinterWriteTask receives this plugin, the Result and a job code; each
                        // PrinterWriteTask case passes a different code, 0 through 7, and this one
                        // passes 6.
                        executorService.execute(new PrinterWriteTask(this, result, 6));

                        return;
                    }
                    break;

                case -1978330403:
                    if (method.equals("addTextFont")) {
                        Integer font = (Integer) call.argument("font");
                        // A null font gives 0, and the cast keeps only the low eight bits, so 256
                        // also gives 0.
                        byte fontValue = (byte) (font != null ? font.intValue() : 0);
                        try {
                            // Every buffer case catches any exception and replies COMMAND_ERROR
                            // with its message, so errors never escape to the channel.
                            ByteArrayOutputStream buffer = (ByteArrayOutputStream) this.host;
                            buffer.write(new byte[]{27, 77, fontValue});
                            result.success(null);
                            return;
                        } catch (Exception e) {
                            result.error("COMMAND_ERROR", e.getMessage(), null);
                            return;
                        }
                    }
                    break;

                case -1977948529:
                    if (method.equals("addTextSize")) {
                        Integer width = (Integer) call.argument("width");
                        int widthValue = width != null ? width.intValue() : 1;
                        Integer height = (Integer) call.argument("height");
                        int heightValue = (height != null ? height.intValue() : 1) - 1;
                        // Each dimension is stored as its value minus one, width in the high four
                        // bits and height in the low four: width 2 and height 3 give (1 << 4) | 2
                        // = 18.
                        byte sizeByte = (byte) ((widthValue - 1) << 4 | heightValue);
                        try {
                            ByteArrayOutputStream buffer = (ByteArrayOutputStream) this.host;
                            buffer.write(new byte[]{29, 33, sizeByte});
                            result.success(null);
                            return;
                        } catch (Exception e) {
                            result.error("COMMAND_ERROR", e.getMessage(), null);
                            return;
                        }
                    }
                    break;

                case -1436338326:
                    if (method.equals("addCommand")) {
                        byte[] commandData = (byte[]) call.argument("data");
                        try {
                            ByteArrayOutputStream buffer = (ByteArrayOutputStream) this.host;
                            // Null data appends nothing yet still replies success; other data is
                            // appended unchanged.
                            if (commandData != null) {
                                buffer.write(commandData);
                            }
                            result.success(null);
                            return;
                        } catch (Exception e) {
                            result.error("COMMAND_ERROR", e.getMessage(), null);
                            return;
                        }
                    }
                    break;

                case -1422540319:
                    if (method.equals("")) {
                        Integer type = (Integer) call.argument("type");
                        int typeValue = type != null ? type : 0;
                        // Only type 1 gives mode byte 1; null, 0 and every other value give 0.
                        byte modeByte = (byte) (typeValue == 0 ? 0 : typeValue == 1 ? 1 : 0);
                        try {
                            ByteArrayOutputStream buffer = (ByteArrayOutputStream) this.host;
                            buffer.write(new byte[]{29, 86, modeByte});
                            result.success(null);
                            return;
                        } catch (Exception e) {
                            result.error("COMMAND_ERROR", e.getMessage(), null);
                            return;
                        }
                    }
                    break;

                case -1295962507:
                    if (method.equals("beginTransaction")) {
                        try {
                            // Replies success without touching the buffer; endTransaction below
                            // does the same.
                            result.success(null);

                            return;
                        } catch (Exception e) {
                            result.error("COMMAND_ERROR", e.getMessage(), null);
                            return;
                        }
                    }
                    break;

                case -1256358598:
                    if (method.equals("addImage")) {

                        byte[] imageData = (byte[]) call.argument("data");
                        Integer emptyKeyValue = (Integer) call.argument("");
                        Integer emptyKeyValue2 = (Integer) call.argument("");
                        Integer width = (Integer) call.argument("width");
                        Integer height = (Integer) call.argument("height");
                        Integer color = (Integer) call.argument("color");
                        Integer halftone = (Integer) call.argument("halftone");
                        Integer brightness = (Integer) call.argument("brightness");
                        Boolean compress = (Boolean) call.argument("compress");

                        try {
                            // A null payload, or bytes that BitmapFactory cannot decode, is
                            // reported as COMMAND_ERROR and leaves the buffer unchanged.
                            if (imageData == null) {
                                result.error("COMMAND_ERROR", "Image data is null", null);
                                return;
                            }

                            Bitmap bitmap = BitmapFactory.decodeByteArray(imageData, 0, imageData.length);
                            if (bitmap == null) {
                                result.error("COMMAND_ERROR", "Failed to decode image", null);
                                return;
                            }
                            // A width scales the image to that many dots, keeping its aspect ratio.
                            if (width != null && width > 0 && width != bitmap.getWidth()) {
                                // The new height uses integer division with a floor of 1: a
                                // 1200×800 image scaled to width 576 gets 800 × 576 / 1200 = 384
                                // rows.
                                bitmap = Bitmap.createScaledBitmap(bitmap, width, Math.max(1, bitmap.getHeight() * width / bitmap.getWidth()), true);
                            }

                            // The whole image becomes one raster command; with no width argument,
                            // the bitmap is sent at its decoded size.
                            byte[] rasterBytes = toRasterBytes(bitmap);

                            ByteArrayOutputStream buffer = (ByteArrayOutputStream) this.host;
                            buffer.write(rasterBytes);
                            // The bitmap is recycled only after its bytes are in the buffer.
                            bitmap.recycle();

                            result.success(null);
                            return;
                        } catch (Exception e) {
                            result.error("COMMAND_ERROR", e.getMessage(), null);
                            return;
                        }
                    }
                    break;

                case -1249644680:
                    if (method.equals("addPulse")) {
                        Integer pin = (Integer) call.argument("pin");
                        int pinValue = pin != null ? pin.intValue() : 0;
                        Integer time = (Integer) call.argument("time");
                        int timeValue = time != null ? time.intValue() : 100;
                        // Pin 0 gives byte 0, and any other pin, negatives included, gives 1.
                        byte pinByte = pinValue == 0 ? (byte) 0 : (byte) 1;
                        try {
                            ByteArrayOutputStream buffer = (ByteArrayOutputStream) this.host;
                            // Time is halved and capped at 255, and the same byte is written
                            // twice: 100 gives 50, 50 and 600 gives 255, 255.
                            buffer.write(new byte[]{27, 112, pinByte, (byte) RangesKt.coerceAtMost(timeValue / 2, 255), (byte) RangesKt.coerceAtMost(timeValue / 2, 255)});
                            result.success(null);
                            return;
                        } catch (Exception e) {
                            result.error("COMMAND_ERROR", e.getMessage(), null);
                            return;
                        }
                    }
                    break;

                case -1247044370:
                    if (method.equals("addSound")) {
                        Integer pattern = (Integer) call.argument("pattern");
                        Integer repeat = (Integer) call.argument("repeat");
                        int repeatValue = repeat != null ? repeat.intValue() : 1;
                        Integer cycle = (Integer) call.argument("cycle");
                        int cycleValue = cycle != null ? cycle.intValue() : 1000;
                        // Repeat keeps only its low eight bits.
                        byte repeatByte = (byte) repeatValue;
                        try {
                            ByteArrayOutputStream buffer = (ByteArrayOutputStream) this.host;
                            // Cycle is divided by 100, so the default 1000 gives 10 and anything
                            // under 100 gives 0.
                            buffer.write(new byte[]{27, 66, repeatByte, (byte) (cycleValue / 100)});
                            result.success(null);
                            return;
                        } catch (Exception e) {
                            result.error("COMMAND_ERROR", e.getMessage(), null);
                            return;
                        }
                    }
                    break;

                case -1203412425:
                    if (method.equals("addTextAlign")) {
                        Integer align = (Integer) call.argument("align");
                        int alignValue = align != null ? align.intValue() : 0;
                        // Values 0, 1 and 2 pass through; null and every other value give 0.
                        byte alignByte = (byte) (alignValue == 0 ? 0 : alignValue == 1 ? 1 : alignValue == 2 ? 2 : 0);
                        try {
                            ByteArrayOutputStream buffer = (ByteArrayOutputStream) this.host;
                            buffer.write(new byte[]{27, 97, alignByte});
                            result.success(null);
                            return;
                        } catch (Exception e) {
                            result.error("COMMAND_ERROR", e.getMessage(), null);
                            return;
                        }
                    }
                    break;

                case -1186535197:
                    if (method.equals("addTextStyle")) {
                        Boolean reverse = (Boolean) call.argument("reverse");
                        // Null and false both give 0 and true gives 1; underline and bold use the
                        // same mapping.
                        int reverseValue = reverse != null ? (reverse.booleanValue() ? 1 : 0) : 0;
                        byte reverseByte = (byte) (reverseValue != 0 ? 1 : 0);
                        Boolean underline = (Boolean) call.argument("underline");
                        int underlineValue = underline != null ? (underline.booleanValue() ? 1 : 0) : 0;
                        byte underlineByte = (byte) (underlineValue != 0 ? 1 : 0);
                        Boolean bold = (Boolean) call.argument("bold");
                        int boldValue = bold != null ? (bold.booleanValue() ? 1 : 0) : 0;
                        byte boldByte = (byte) (boldValue != 0 ? 1 : 0);
                        Integer color = (Integer) call.argument("color");
                        try {
                            ByteArrayOutputStream buffer = (ByteArrayOutputStream) this.host;
                            // All three commands are written on every call, bold then underline
                            // then reverse, so a flag left unset turns its style off.
                            buffer.write(new byte[]{27, 69, boldByte});
                            buffer.write(new byte[]{27, 45, underlineByte});
                            buffer.write(new byte[]{29, 66, reverseByte});
                            result.success(null);
                            return;
                        } catch (Exception e) {
                            result.error("COMMAND_ERROR", e.getMessage(), null);
                            return;
                        }
                    }
                    break;

                case -1166428557:
                    if (method.equals("addFeedLine")) {
                        Integer lines = (Integer) call.argument("lines");
                        // Defaults to 1 line, and only the low eight bits survive, so 300 gives
                        // 44.
                        byte linesValue = (byte) (lines != null ? lines.intValue() : 1);
                        try {
                            ByteArrayOutputStream buffer = (ByteArrayOutputStream) this.host;
                            buffer.write(new byte[]{27, 100, linesValue});
                            result.success(null);
                            return;
                        } catch (Exception e) {
                            result.error("COMMAND_ERROR", e.getMessage(), null);
                            return;
                        }
                    }
                    break;

                case -1166155773:
                    if (method.equals("addFeedUnit")) {
                        Integer units = (Integer) call.argument("units");
                        // Defaults to 0 units, truncated to a byte the same way as the line feed.
                        byte unitsValue = (byte) (units != null ? units.intValue() : 0);
                        try {
                            ByteArrayOutputStream buffer = (ByteArrayOutputStream) this.host;
                            buffer.write(new byte[]{27, 74, unitsValue});
                            result.success(null);
                            return;
                        } catch (Exception e) {
                            result.error("COMMAND_ERROR", e.getMessage(), null);
                            return;
                        }
                    }
                    break;

                case -1148585618:
                    if (method.equals("addText")) {
                        String text = (String) call.argument("text");
                        // Null text becomes empty, which appends nothing but still replies
                        // success.
                        if (text == null) {
                            text = "";
                        }
                        try {
                            // The text is encoded as UTF-8, so each non-ASCII character takes
                            // several bytes; é, for example, takes two.
                            byte[] bytes = text.getBytes(Charsets.UTF_8);
                            ByteArrayOutputStream buffer = (ByteArrayOutputStream) this.host;
                            buffer.write(bytes);
                            result.success(null);
                            return;
                        } catch (Exception e) {
                            result.error("COMMAND_ERROR", e.getMessage(), null);
                            return;
                        }
                    }
                    break;

                case -933406178:
                    if (method.equals("clearCommandBuffer")) {
                        // reset drops the buffered bytes but keeps the allocated storage for
                        // reuse.
                        try {
                            ((ByteArrayOutputStream) this.host).reset();
                            ((ByteArrayOutputStream) this.host).write(new byte[0]);
                            result.success(null);
                            return;
                        } catch (Exception e) {
                            result.error("COMMAND_ERROR", e.getMessage(), null);
                            return;
                        }
                    }
                    break;

                case -671317336:
                    if (method.equals("getPrinterInformation")) {
                        ExecutorService executorService = (ExecutorService) this.executor;
                        executorService.execute(new PrinterWriteTask(this, result, 0));
                        return;
                    }
                    break;

                case 5315993:
                    if (method.equals("addSymbol")) {
                        String data = (String) call.argument("data");
                        if (data == null) {
                            data = "";
                        }
                        Integer type = (Integer) call.argument("type");
                        Integer level = (Integer) call.argument("level");
                        int levelValue = level != null ? level.intValue() : 0;
                        Integer width = (Integer) call.argument("width");
                        int widthValue = width != null ? width.intValue() : 3;
                        Integer height = (Integer) call.argument("height");
                        Integer size = (Integer) call.argument("size");
                        try {
                            byte[] bytes = data.getBytes(Charsets.UTF_8);
                            ByteArrayOutputStream buffer = (ByteArrayOutputStream) this.host;
                            buffer.write(new byte[0]);
                            byte widthByte = (byte) (widthValue > 0 ? widthValue : 4);
                            buffer.write(new byte[0]);
                            byte levelByte = levelValue == 0 ? (byte) 48 : levelValue == 1 ? (byte) 49 : levelValue == 2 ? (byte) 50 : levelValue == 3 ? (byte) 51 : (byte) 48;
                            buffer.write(new byte[0]);
                            // The length field counts the data plus the three fixed bytes after
                            // it, split into low byte then high byte: 10 data bytes give 13, 0 and
                            // 300 give 47, 1.
                            buffer.write(new byte[]{29, 40, 107, (byte) ((bytes.length + 3) % 256), (byte) ((bytes.length + 3) / 256), 49, 80, 48});
                            // The UTF-8 data follows that header directly.
                            buffer.write(bytes);
                            buffer.write(new byte[0]);
                            result.success(null);
                            return;
                        } catch (Exception e) {
                            result.error("COMMAND_ERROR", e.getMessage(), null);
                            return;
                        }
                    }
                    break;

                case 530405532:
                    if (method.equals("disconnect")) {
                        ExecutorService executorService = (ExecutorService) this.executor;
                        executorService.execute(new PrinterWriteTask(this, result, 2));
                        return;
                    }
                    break;

                case 598212647:
                    if (method.equals("getPrinterSettings")) {
                        Integer settingsType = (Integer) call.argument("type");
                        ExecutorService executorService = (ExecutorService) this.executor;
                        executorService.execute(new PrinterWriteTask(this, result, 7));
                        return;
                    }
                    break;

                case 803533544:
                    if (method.equals("getStatus")) {
                        ExecutorService executorService = (ExecutorService) this.executor;
                        executorService.execute(new PrinterWriteTask(this, result, 5));
                        return;
                    }
                    break;

                case 951351530:
                    if (method.equals("connect")) {
                        String target = (String) call.argument("target");
                        // A missing target becomes empty and a missing timeout becomes 10000; both
                        // go to ConnectTask with this plugin and the Result, which the task
                        // answers.
                        String targetValue = target != null ? target : "";
                        Integer timeout = (Integer) call.argument("timeout");
                        int timeoutValue = timeout != null ? timeout.intValue() : 10000;

                        Integer series = (Integer) call.argument("series");
                        Integer language = (Integer) call.argument("language");
                        ExecutorService executorService = (ExecutorService) this.executor;
                        executorService.execute(new ConnectTask(targetValue, this, timeoutValue, result));
                        return;
                    }
                    break;

                case 1011921688:
                    if (method.equals("resetMaintenanceCounter")) {
                        Integer counterType = (Integer) call.argument("type");
                        ExecutorService executorService = (ExecutorService) this.executor;
                        executorService.execute(new PrinterWriteTask(this, result, 1));
                        return;
                    }
                    break;

                case 1246965586:
                    if (method.equals("sendData")) {
                        Integer timeout = (Integer) call.argument("timeout");
                        // The check runs on the calling thread before queuing, and a send is
                        // queued only when the socket is live and the stream is non-null.
                        if (!isConnectionAlive() || ((OutputStream) this.stateLiveData) == null) {
                            // Clearing connected makes later isConnectionAlive calls return false
                            // until the flag is set again.
                            this.connected = false;
                            result.error("CONNECTION_STALE", "Socket connection is stale or closed", null);
                            return;
                        } else {
                            ExecutorService executorService = (ExecutorService) this.executor;
                            executorService.execute(new PrinterWriteTask(this, result, 3));
                            return;
                        }
                    }
                    break;

                case 1518246299:
                    if (method.equals("setPrinterSettings")) {
                        Map settings = (Map) call.argument("settings");
                        ExecutorService executorService = (ExecutorService) this.executor;
                        executorService.execute(new PrinterWriteTask(this, result, 4));
                        return;
                    }
                    break;

                case 1574650015:
                    if (method.equals("addBarcode")) {
                        String data = (String) call.argument("data");
                        if (data == null) {
                            data = "";
                        }
                        Integer type = (Integer) call.argument("type");
                        // Missing values default to type 0, font 0, width 2 and height 100.
                        int typeValue = type != null ? type.intValue() : 0;
                        Integer emptyKeyValue = (Integer) call.argument("");
                        int emptyKeyOption = emptyKeyValue != null ? emptyKeyValue.intValue() : 0;
                        Integer font = (Integer) call.argument("font");
                        int fontValue = font != null ? font.intValue() : 0;
                        Integer width = (Integer) call.argument("width");
                        int widthValue = width != null ? width.intValue() : 2;
                        Integer height = (Integer) call.argument("height");
                        int heightValue = height != null ? height.intValue() : 100;
                        byte optionByte = (byte) emptyKeyOption;
                        try {
                            ByteArrayOutputStream buffer = (ByteArrayOutputStream) this.host;
                            // Option, font, width and height are each sent as their own command,
                            // with each value cut to its low eight bits.
                            buffer.write(new byte[]{29, 72, optionByte});
                            buffer.write(new byte[]{29, 102, (byte) fontValue});
                            buffer.write(new byte[]{29, 119, (byte) widthValue});
                            buffer.write(new byte[]{29, 104, (byte) heightValue});
                            // Types 0 to 7 map to 65 to 72 and anything else to 73, so type 3
                            // gives 68.
                            byte symbologyByte = typeValue == 0 ? (byte) 65 : typeValue == 1 ? (byte) 66 : typeValue == 2 ? (byte) 67 : typeValue == 3 ? (byte) 68 : typeValue == 4 ? (byte) 69 : typeValue == 5 ? (byte) 70 : typeValue == 6 ? (byte) 71 : typeValue == 7 ? (byte) 72 : (byte) 73;
                            byte[] bytes = data.getBytes(Charsets.UTF_8);
                            // The data length is written as a single byte, so only its low eight
                            // bits are sent; 260 bytes give 4.
                            buffer.write(new byte[]{29, 107, symbologyByte, (byte) bytes.length});
                            buffer.write(bytes);
                            result.success(null);
                            return;
                        } catch (Exception e) {
                            result.error("COMMAND_ERROR", e.getMessage(), null);
                            return;
                        }

                    }
                    break;

                case 1877120500:
                    if (method.equals("printFromPdfUrl")) {
                        // Defaults are an empty URL, width 576, threshold 128 and three feed
                        // lines.
                        String url = (String) call.argument("url");
                        if (url == null) {
                            url = "";
                        }
                        Integer width = (Integer) call.argument("width");
                        int widthValue = width != null ? width.intValue() : 576;

                        Integer threshold = (Integer) call.argument("threshold");
                        int thresholdValue = threshold != null ? threshold.intValue() : 128;
                        Integer feedLines = (Integer) call.argument("feedLines");
                        int feedLinesValue = feedLines != null ? feedLines.intValue() : 3;

                        Boolean emptyKeyFlag = (Boolean) call.argument("");
                        boolean flagValue = emptyKeyFlag != null ? emptyKeyFlag.booleanValue() : true;
                        // Uses the same stale-connection check as sendData, made before
                        // PdfSendTask is queued.
                        if (!isConnectionAlive() || ((OutputStream) this.stateLiveData) == null) {
                            this.connected = false;
                            result.error("CONNECTION_STALE", "Socket connection is stale or closed", null);
                            return;
                        } else {

                            ExecutorService executorService = (ExecutorService) this.executor;
                            // PdfSendTask receives every option plus the Result, and it owns the
                            // reply.
                            executorService.execute(new PdfSendTask(url, this, widthValue, thresholdValue, feedLinesValue, flagValue, result));

                            return;
                        }
                    }
                    break;

                case 2101111555:
                    if (method.equals("endTransaction")) {
                        try {
                            result.success(null);
                            return;
                        } catch (Exception e) {
                            result.error("COMMAND_ERROR", e.getMessage(), null);
                            return;
                        }
                    }
                    break;

            }
        }
        // Reached for a null method, an unknown name, or a hash match whose name differs.
        result.notImplemented();
    }

    /**
     * Builds one raster command: a header with mode and sizes, followed by one bit per pixel, rows
     * top to bottom, with a set bit for each dark pixel.
     */
    public static byte[] toRasterBytes(Bitmap src) throws IOException {
        int widthPx = src.getWidth();
        int heightPx = src.getHeight();
        // Rows are padded to whole bytes: 576 dots give 72 bytes, and 100 dots give 13 with the
        // last four bits left at 0.
        int bytesPerRow = (widthPx + 7) / 8;

        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        // گرفتن پیکسل‌های ARGB کل عکس
        int[] pixels = new int[widthPx * heightPx];
        // The stride equals the width, so pixel (x, y) sits at index y * width + x.
        src.getPixels(pixels, 0, widthPx, 0, 0, widthPx, heightPx);

        byte[] raster = new byte[bytesPerRow * heightPx];

        for (int y = 0; y < heightPx; y++) {
            for (int x = 0; x < widthPx; x++) {
                int p = pixels[y * widthPx + x];
                // Luminance uses the BT.601 weights 0.299, 0.587 and 0.114: pure red gives 76,
                // which is under 128, so an opaque red pixel sets its bit.
                int r = (p >> 16) & 0xFF;
                int g = (p >> 8) & 0xFF;
                int b = p & 0xFF;

                // Gray ساده
                int gray = (int) (0.299 * r + 0.587 * g + 0.114 * b);

                // A mostly transparent pixel is paper, whatever its color.
                boolean black = gray < 128 && (p >>> 24) >= 128;

                if (black) {
                    // Bits run most significant first: x 0 is bit 7 of byte 0, and x 9 is bit 6 of
                    // byte 1.
                    int byteIndex = (x / 8) + (y * bytesPerRow);
                    int bitIndex = 7 - (x % 8);
                    raster[byteIndex] |= (1 << bitIndex);
                }
            }
        }


        // The header is followed by the mode, the width in bytes and the height in dots, each size
        // written low byte then high byte; a 576×384 image gives 72, 0 and 128, 1.
        baos.write(0x1D); // GS
        baos.write(0x76); // v
        baos.write(0x30); // 0

// mode = 0
        baos.write(0x00);

// xL, xH
        baos.write(bytesPerRow & 0xFF);
        baos.write((bytesPerRow >> 8) & 0xFF);

// yL, yH
        baos.write(heightPx & 0xFF);
        baos.write((heightPx >> 8) & 0xFF);

// data
        baos.write(raster);


        // The total length is 8 header bytes plus bytesPerRow × height, e.g. 8 + 72 × 384 = 27656.
        return baos.toByteArray();
    }

}
