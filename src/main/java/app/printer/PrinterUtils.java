/*
 * Builds printer commands, queues them for background threads, and sets up or tears down the
 * printer connection. Nearly every public static method clamps its arguments and packs them into a
 * PrintCommand, either as raw bytes in deviceRegisterData or as typed fields. It then passes the
 * command to enqueueCommand, which appends it to the shared static commandQueue. Queue order is
 * output order, so the aligned print methods queue an alignment command before their item and a
 * reset to 0 after it. The constructor and initPrinter open the serial or USB link through
 * PrinterService, UsbPrinter and SerialPortManager, then start any missing read, printer, print
 * and status threads. The instance fields hold the two-code QR layout used only by
 * printDoubleQrCode.
 */
package app.printer;

import util.AppContextHolder;
import util.ByteUtils;
import util.ThreadManager;
import command.CommandBuffer;
import command.CommandBufferHolder;
import util.Log2;
import common.SerialPortSync;
import model.PrintCommand;
import serial.SerialPortManager;
import monitor.PrinterStatusThread;
import monitor.UsbReadThread;
import printer.PrintThread;
import printer.PrinterService;
import printer.PrinterThread;
import printer.usb.UsbPrinter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.os.Build;
import android.os.SystemClock;
import android.serialport.SerialPort;
import android.text.TextUtils;
import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingDeque;

public final class PrinterUtils {
    public static PrinterUtils instance;
    /**
     * Holds the value of the connection type last passed to initPrinter; -1 until initPrinter
     * runs.
     */
    public static int initType = -1;
    /**
     * Unbounded FIFO that every builder method appends to through enqueueCommand.
     * clearTransPrintBuffer empties it, and initPrinter clears it before queueing its own command.
     */
    public static volatile LinkedBlockingDeque commandQueue = new LinkedBlockingDeque<>();
    /**
     * Mirrored into PrinterService.printDensity by setPrintDensity.
     */
    public static int printDensity = 0;
    /**
     * -1 means no status has been stored; setPrinterStatus and getPrinterStatus access it under
     * the PrinterUtils class lock, and initPrinter and readPrinterStatus read it through
     * getPrinterStatus.
     */
    public static int printerStatus = -1;
    /**
     * These three pending collections are only emptied here, by clearTransPrintBuffer.
     */
    public static volatile ConcurrentSkipListMap pendingData = new ConcurrentSkipListMap<>();
    public static volatile CopyOnWriteArrayList pendingLines = new CopyOnWriteArrayList<>();
    public static volatile CopyOnWriteArrayList pendingPages = new CopyOnWriteArrayList<>();
    /**
     * Layout settings read by printDoubleQrCode. The constructor overwrites these starting values,
     * so after construction secondQrSize is 32 and secondQrSpacing is -64.
     */
    public int firstQrSize = 4;
    public int secondQrSize = 10;
    public int secondQrSpacing = 100;
    public int firstQrAlignment = 0;
    public int secondQrAlignment = 0;
    public int firstQrMargin = 0;
    public int secondQrMargin = 6;

    /**
     * Tears down every link, thread and buffer held by PrinterService, then rebuilds them. The
     * reopen depends on isSerialMode, and the startup bytes depend on connectType. The command
     * queue is not cleared here; only PrinterService.data and the pending status list are.
     */
    public PrinterUtils() {
        AppContextHolder.getModel();
        Log2.debug(TAG, "");
        this.firstQrSize = 4;
        this.secondQrSize = 32;
        this.secondQrSpacing = -64;
        this.firstQrAlignment = 0;
        this.secondQrAlignment = 0;
        this.firstQrMargin = 0;
        this.secondQrMargin = 6;

        // The service is reset here and again after the old port and threads are released, so the
        // reopen below starts from a freshly reset service.
        PrinterService.getInstance().reset();
        PrinterService printerService = PrinterService.getInstance();
        printerService.model = AppContextHolder.getModel();
        // Data and status left from an earlier session are dropped before the link is rebuilt.
        if (PrinterService.data != null && PrinterService.data.size() > 0) {
            PrinterService.data.clear();
        }
        if (PrinterStatusThread.pendingStatus != null && PrinterStatusThread.pendingStatus.size() > 0) {
            PrinterStatusThread.pendingStatus.clear();
        }
        // The old USB connection is closed and its broadcast receiver unregistered, with
        // unregister failures ignored. The static reference is cleared even when the connection
        // was already null.
        UsbPrinter oldUsbPrinter = PrinterService.usbPrinter;
        if (oldUsbPrinter != null) {
            if (oldUsbPrinter.connection != null) {
                oldUsbPrinter.close();
                UsbPrinter currentUsbPrinter = PrinterService.usbPrinter;
                try {
                    Context context = currentUsbPrinter.context;
                    if (context != null) {
                        context.unregisterReceiver(currentUsbPrinter.usbReceiver);
                    }
                } catch (Exception e) {
                    //忽略注销广播接收器失败
                }
            }
            PrinterService.usbPrinter = null;
        }
        // Threads are stopped by setting running to false, and their references are nulled. The
        // null checks further down then create fresh threads.
        if (printerService.printerThread != null) {
            printerService.printerThread = null;
        }
        PrinterStatusThread statusThread = printerService.statusThread;
        if (statusThread != null) {
            statusThread.running = false;
            printerService.statusThread = null;
        }
        // For an SPI link, SerialPortSync.sync runs before the port is closed, and the manager is
        // marked not opened whether or not a port existed.
        if (PrinterService.connectType == PrinterServiceProxy.SPI.value) {
            SerialPortManager manager = SerialPortManager.getInstance();
            SerialPortSync.sync();
            SerialPort serialPort = manager.serialPort;
            if (serialPort != null) {
                serialPort.close();
                manager.serialPort = null;
            }
            manager.opened = false;
        }
        PrintThread printThread = printerService.printThread;
        if (printThread != null) {
            printThread.running = false;
            printerService.printThread = null;
        }
        if (printerService.readThread != null) {
            printerService.readThread = null;
        }
        printerService.reset();
        // The serial path closes the port, syncs, closes again and then opens it, marking the link
        // as SPI. Otherwise a new UsbPrinter is initialised and the link is marked USB.
        if (printerService.isSerialMode()) {
            SerialPortManager manager = SerialPortManager.getInstance();
            SerialPort serialPort = manager.serialPort;
            if (serialPort != null) {
                serialPort.close();
                manager.serialPort = null;
            }
            manager.opened = false;
            SerialPortManager syncedManager = SerialPortManager.getInstance();
            SerialPortSync.sync();
            SerialPort syncedPort = syncedManager.serialPort;
            if (syncedPort != null) {
                syncedPort.close();
                syncedManager.serialPort = null;
            }
            syncedManager.opened = false;
            SerialPortManager.getInstance().openSerialPort();
            PrinterService.connectType = PrinterServiceProxy.SPI.value;
        } else {
            (PrinterService.usbPrinter = UsbPrinter.getInstance()).initPrinter();
            PrinterService.connectType = PrinterServiceProxy.USB.value;
        }
        // readThread was nulled above, so every construction starts a new read thread.
        if (printerService.readThread == null) {
            printerService.readThread = new UsbReadThread();
            ThreadManager.getInstance().startThread(printerService.readThread, "ReadThread");
        }
        Log2.debug("IminPrintUtilsTH", "initializePrinter connectType=" + PrinterService.connectType);
        // The same two-byte initCommand goes straight to USB with writeBytes. For SPI it is placed
        // in the shared CommandBuffer both before and after two other writes.
        byte[] initCommand = bytesOf(27, 64);
        int usbType = PrinterServiceProxy.USB.value;
        int connectType = PrinterService.connectType;
        if (usbType == connectType) {
            AppContextHolder.writeBytes(initCommand);
            String model = Build.MODEL;
            if (model.contains("Swift") || model.contains("")) {
                AppContextHolder.writeBytes(new byte[]{});
                AppContextHolder.writeBytes(new byte[]{});
            }
        } else {
            if (PrinterServiceProxy.BLUETOOTH.value == connectType) {
                throw null;
            }
            if (PrinterServiceProxy.SPI.value == connectType) {
                CommandBuffer commandBuffer = CommandBufferHolder.INSTANCE;
                commandBuffer.write(initCommand);
                commandBuffer.write(new byte[]{});
                commandBuffer.write(new byte[]{});
                commandBuffer.write(initCommand);
            }
        }
        // The worker threads start only after the startup bytes have been sent. Each is created
        // only if its reference is still null.
        if (printerService.printerThread == null) {
            printerService.printerThread = new PrinterThread();
            ThreadManager.getInstance().startThread(printerService.printerThread, "PrinterThread");
        }
        if (printerService.printThread == null) {
            printerService.printThread = new PrintThread();
            ThreadManager.getInstance().startThread(printerService.printThread, "PrintThread");
        }
        if (printerService.statusThread == null) {
            printerService.statusThread = new PrinterStatusThread();
            ThreadManager.getInstance().startThread(printerService.statusThread, "PrinterStatusThread");
        }
        // A commandType 2 command is queued last, after all threads have been started.
        PrintCommand command = new PrintCommand();
        command.commandType = 2;
        enqueueCommand(command);
    }

    //设置打印画质
    public static void setPrintDensity(int density) {
        // Not clamped; the same value is kept here and in PrinterService.
        printDensity = density;
        PrinterService.printDensity = density;
    }

    //设置左边距
    public static void setLeftMargin(int margin) {
        // The margin is split into a low and a high byte. For example, 300 gives high 1 and low
        // 44. A negative margin has a negative high part, which is replaced by 0: -1 gives high 0
        // and low 255. Values above 65535 also lose their high byte: 70000 gives high 0 and low
        // 112.
        int high = margin >> 8;
        int low = margin & 255;
        if (high < 0 || high > 255) {
            high = 0;
        }
        if (low < 0 || low > 255) {
            low = 0;
        }
        Log2.debug(TAG,"setLeftMargin ==> ");
        byte[] setLeftBlackMarginData = bytesOf(0x1D, 76, low, high);
        PrintCommand command = new PrintCommand();
        command.commandType = 3;
        command.deviceRegisterData = setLeftBlackMarginData;
        enqueueCommand(command);
    }

    //设置页格式
    public static void setPageFormat(int format) {
        Log2.debug(TAG,"setPageFormat==   " + format);
        PrintCommand command = new PrintCommand();
        command.commandType = 14;
        command.intValue = format;
        enqueueCommand(command);
    }

    //设置打印机状态
    public static void setPrinterStatus(int status) {
        // Locks on the class so writes are seen by getPrinterStatus, which takes the same lock.
        synchronized (PrinterUtils.class) {
            printerStatus = status;
        }
    }

    //设置QR码错误校正
    public static void setQrCodeErrorCorrectionLevel(int errorLevel) {
        Log2.debug(TAG,"setQrCodeErrorCorrectionLev ==> ");
        byte[] setQrCodeErrorCorrectionLevelData;
        // Only 48 to 51 are passed through; any other level, for example 52, is sent as 48 (0x30).
        if (errorLevel >= 48 && errorLevel <= 51) {
            setQrCodeErrorCorrectionLevelData = bytesOf(29, 40, 107, 3, 0, 49, 69, errorLevel);
        } else {
            setQrCodeErrorCorrectionLevelData = bytesOf(0x1D, 40, 107, 3, 0, 49, 69, 0x30);
        }
        PrintCommand command = new PrintCommand();
        command.commandType = 3;
        command.deviceRegisterData = setQrCodeErrorCorrectionLevelData;
        enqueueCommand(command);
    }

    //设置QR码大小
    public static void setQrCodeSize(int qrCodeSize) {
        // Sizes outside 1 to 14 fall back to 1, so 15 is sent as 1.
        int qrCodeSizeByte = 1;
        if (qrCodeSize >= 1 && qrCodeSize <= 14) {
            qrCodeSizeByte = qrCodeSize;
        }
        Log2.debug(TAG,"setQrCodeSize ==> ");
        byte[] setQrCodeSizeData = bytesOf(0x1D, 40, 107, 3, 0, 49, 67, qrCodeSizeByte);
        PrintCommand command = new PrintCommand();
        command.commandType = 3;
        command.deviceRegisterData = setQrCodeSizeData;
        enqueueCommand(command);
    }

    //设置文本行距
    public static void setTextLineSpacing(float spacing) {
        Log2.debug(TAG,"setTextLineSpacing:");
        // Zero or negative spacing becomes 1.0, so 0 and -2 both queue 1.0.
        if (spacing < 0.0f || spacing == 0.0f) {
            spacing = 1.0f;
        }
        PrintCommand command = new PrintCommand();
        command.commandType = 8;
        command.lineSpacing = spacing;
        enqueueCommand(command);
    }

    //设置文本大小
    public static void setTextSize(int fontSize) {

        Log2.debug(TAG,"setTextSize:" + fontSize);
        PrintCommand command = new PrintCommand();
        command.commandType = 5;
        command.intValue = fontSize;
        enqueueCommand(command);
    }

    //设置文本字体
    public static void setTextTypeface(Typeface typeface) {
        Log2.debug(TAG,"setTextTypeface:");
        // A null typeface is replaced with Typeface.DEFAULT, so the queued command never carries
        // null here.
        if (typeface == null) {
            typeface = Typeface.DEFAULT;
        }
        PrintCommand command = new PrintCommand();
        command.commandType = 6;
        command.textFontFace = typeface;
        enqueueCommand(command);
    }

    //设置文本宽度
    public static void setTextWidth(int textWidth) {

        Log2.debug(TAG,"setTextWidth:");
        PrintCommand command = new PrintCommand();
        command.commandType = 12;
        command.intValue = textWidth;
        enqueueCommand(command);
    }

    //QRcode二维码
    public static void storeQrCodeData(String data) {
        // Queues only the store-data bytes; printQrCode and printQrCodeAligned queue the separate
        // print bytes after it. Null or empty text queues nothing, and exceptions are printed
        // rather than thrown.
        try {
            if (!TextUtils.isEmpty(data)) {
                byte[] finalQr;
                byte[] qrCodeText;
                int len = 0x03;
                Log2.debug(TAG,"storeQrCodeDataInStorage ==> ");
                byte[] qrCodeData = data.getBytes(StandardCharsets.UTF_8);
                // The length field counts the three bytes 49, 80, 48 plus the UTF-8 data. The
                // string "ABC" gives 6 and an 11-byte array.
                len = len + qrCodeData.length;
                qrCodeText = new byte[8 + qrCodeData.length];
                qrCodeText[0] = (byte) 29;
                qrCodeText[1] = (byte) 40;
                qrCodeText[2] = (byte) 107;
                // The length is stored low byte first, so 6 becomes 6, 0 and 300 becomes 44, 1.
                qrCodeText[3] = (byte) (len & 0xff);
                qrCodeText[4] = (byte) (len >> 8);
                qrCodeText[5] = (byte) 49;
                qrCodeText[6] = (byte) 80;
                qrCodeText[7] = (byte) 48;
                System.arraycopy(qrCodeData, 0, qrCodeText, 8, qrCodeData.length);
                finalQr = qrCodeText;

                Log2.debug(TAG,"usbPrinter  QrCodeData ==> " + Arrays.toString(finalQr));
                PrintCommand command = new PrintCommand();
                command.commandType = 3;
                command.deviceRegisterData = finalQr;
                enqueueCommand(command);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static final String TAG = "IminPrintUtils_";

    /**
     * offer on an unbounded LinkedBlockingDeque does not block, so callers return at once. The
     * command is handled later by the worker threads in FIFO order.
     */
    public static void enqueueCommand(PrintCommand command) {
        Log2.debug(TAG, "" + command);
        commandQueue.offer(command);
    }

    public static int getPrinterStatus() {
        synchronized (PrinterUtils.class) {
            return printerStatus;
        }
    }


    /**
     * Switches the connection type and makes sure the link and all four worker threads are
     * running. If a printer status has already been recorded, the queue is replaced with one
     * commandType 1 command carrying the type.
     */
    public static void initPrinter(PrinterServiceProxy type) {

        Log.i(TAG," SDK initPrinter:" + type + " ，当前打印机状态==》    " + getPrinterStatus());
        initType = type.value;
        // Changing to a different connection type drops everything still buffered for the old one.
        if (PrinterService.connectType != initType) {
            clearTransPrintBuffer();
        }
        PrinterService printerService = PrinterService.getInstance();
        int state;
        // printerState is read under the PrinterService class lock, matching how it is guarded
        // elsewhere in this code.
        synchronized (PrinterService.class) {
            state = PrinterService.printerState;
        }
        Log2.warn("IminPrintUtilsTH"," SDK initPrinter:111  " + type + "     " + state);
        PrinterService.connectType = type.value;
        // connectType is assigned just before this check. In serial mode the link is closed and
        // threads restarted only when printerState is -1.
        if (printerService.isSerialMode()) {
            int currentState;
            synchronized (PrinterService.class) {
                currentState = PrinterService.printerState;
            }
            if (currentState == -1) {
                PrinterStatusThread.pendingStatus.clear();

                PrinterService.closePrinter();
                printerService.startThreads();
            }
        } else if (type == PrinterServiceProxy.USB) {
            PrinterService.usbPrinter = UsbPrinter.getInstance();
            if (!UsbPrinter.getInstance().opened) {
                PrinterStatusThread.pendingStatus.clear();
                PrinterService.usbPrinter.initPrinter();
                printerService.startThreads();
                Log2.info("IminPrintUtilsTH", "getClearPrint  ");
                PrinterService.writeData(new byte[]{27, 64});
            }
        }
        // Any thread still missing after the branches above is created and started.
        if (printerService.readThread == null) {
            printerService.readThread = new UsbReadThread();
            ThreadManager.getInstance().startThread(printerService.readThread, "USBReadThread");
        }
        if (printerService.printerThread == null) {
            printerService.printerThread = new PrinterThread();
            ThreadManager.getInstance().startThread(printerService.printerThread, "PrinterThread");
        }
        if (printerService.printThread == null) {
            printerService.printThread = new PrintThread();
            ThreadManager.getInstance().startThread(printerService.printThread, "PrintThread");
        }
        if (printerService.statusThread == null) {
            printerService.statusThread = new PrinterStatusThread();
            ThreadManager.getInstance().startThread(printerService.statusThread, "PrinterStatusThread");
        }
        // Pending commands are discarded so that the commandType 1 command is the only entry in
        // the queue.
        if (getPrinterStatus() != -1) {
            commandQueue.clear();
            PrintCommand command = new PrintCommand();
            command.commandType = 1;
            command.initPrinterType = type;
            enqueueCommand(command);
        }
    }

    //***读取打印状态***
    public static int readPrinterStatus(PrinterServiceProxy type) {
        boolean isFirstModel = AppContextHolder.getModel().equals("");
        int status = -1;
        queryUsb:
        {
            // For models outside these checks, a busy printer or serial mode skips the direct USB
            // query and goes straight to the cached-status fallback.
            if (!isFirstModel
                    && !AppContextHolder.getModel().equals("")
                    && !AppContextHolder.getModel().equals("")
                    && !AppContextHolder.getModel().contains("Max")
                    && !AppContextHolder.getModel().contains("MAX")) {
                String model = Build.MODEL;
                if (!model.startsWith("") && !model.startsWith("") && !model.startsWith("")) {
                    if (PrinterService.isPrinterBusy() || PrinterService.getInstance().isSerialMode()) {
                        break queryUsb;
                    }
                }
            }
            // The direct query is attempted only when nothing is queued or pending, and it sets
            // PrintThread.resetFlag first.
            if (commandQueue.size() == 0 && PrinterStatusThread.pendingStatus.size() == 0) {
                PrintThread.resetFlag = true;
                if (!PrinterService.getInstance().isSerialMode()) {
                    byte[] bufRead = new byte[2];
                    UsbPrinter usbPrinter = UsbPrinter.getInstance();
                    byte[] statusCommand = {};
                    int len;
                    synchronized (usbPrinter) {
                        // A fresh 4096-byte buffer takes a 100 ms bulk read, draining any earlier
                        // input before the status command is written.
                        usbPrinter.buffer = new byte[0x1000];
                        Log2.debug(TAG + "UsbPrinter","" + (usbPrinter.connection == null || usbPrinter.inEndpoint == null || usbPrinter.outEndpoint == null));
                        UsbDeviceConnection connection = usbPrinter.connection;
                        UsbEndpoint inEndpoint;
                        if (connection != null && (inEndpoint = usbPrinter.inEndpoint) != null && usbPrinter.outEndpoint != null) {
                            byte[] buffer = usbPrinter.buffer;
                            connection.bulkTransfer(inEndpoint, buffer, buffer.length, 100);
                            Log2.debug(TAG + "UsbPrinter", "" + (usbPrinter.buffer[0] & 0xff));
                            // The return value of writeToPort is overwritten by the read below, so
                            // only the read result decides the status.
                            len = usbPrinter.writeToPort(3, statusCommand);
                            Log2.debug(TAG + "UsbPrinter","11111------222> len==  " + len + "     2   , bufRead==> " + Arrays.toString(bufRead));
                            // The ready flag works as a hand-off. The call waits while another
                            // caller holds it, sets it, and then clears it and calls notifyAll
                            // after the read. wait releases the reentrant monitor, including the
                            // outer synchronized hold.
                            synchronized (usbPrinter) {
                                while (usbPrinter.ready) {
                                    try {
                                        usbPrinter.wait();
                                    } catch (Exception e) {
                                    }
                                }
                                usbPrinter.ready = true;
                            }
                            try {
                                // Reads up to two reply bytes with a 5000 ms timeout. A negative
                                // or zero length means no reply and leads to the fallback path.
                                len = usbPrinter.connection.bulkTransfer(usbPrinter.inEndpoint, bufRead, 2, 5000);
                                Log2.debug(TAG + "UsbPrinter", "" + Arrays.toString(bufRead) + "   ,len==>  " + len);
                                if (len > 0) {
                                    Log2.debug(TAG + "UsbPrinter", "" + (bufRead[0] & 0xff));
                                } else {
                                    Log2.debug(TAG + "UsbPrinter", " no data ");
                                }
                            } catch (Exception e2) {
                                e2.printStackTrace();
                            }
                            synchronized (usbPrinter) {
                                usbPrinter.ready = false;
                                usbPrinter.notifyAll();
                            }
                        } else {
                            len = -1;
                        }
                    }
                    Log.d(TAG,"" + Arrays.toString(bufRead));
                    // Swift models decode the second reply byte, and only when it is nonzero; a
                    // zero leaves status at -1, which is returned. Other models decode the first
                    // byte.
                    if (len > 0) {
                        if (PrinterService.getInstance().getModelName().contains("Swift")) {
                            if (bufRead[1] != 0) {
                                status = PrinterService.common_experience_msg(bufRead[1]);
                            }
                        } else {
                            status = PrinterService.common_experience_msg(bufRead[0]);
                        }
                        return status;
                    }
                }
            }
        }
        Log.d(TAG,"传入的参数===》1:  UsbPrinter.getInstance().opened ==>  " + UsbPrinter.getInstance().opened);
        // Bluetooth skips the fallback and gets -1. Other types wait 200 ms and return the cached
        // printerStatus when the link is serial or the USB printer is opened.
        if (PrinterService.getInstance().isSerialMode() || UsbPrinter.getInstance().opened) {
            switch (type) {
                case BLUETOOTH:
                    break;
                default:
                    SystemClock.sleep(200L);
                    return getPrinterStatus();
            }
        }
        return -1;
    }

    /**
     * Drops all queued work here and in PrinterService, and sets resetFlag so PrintThread sees the
     * reset.
     */
    public static void clearTransPrintBuffer() {

        Log2.debug(TAG,"clearTransPrintBuffer: commit= ");
        pendingData.clear();
        pendingLines.clear();
        pendingPages.clear();

        commandQueue.clear();
        PrinterService.data.clear();
        PrinterService.pendingWrites.clear();
        PrintThread.resetFlag = true;
    }


    /**
     * Each int is cast to its low eight bits, so 255 becomes byte -1 and 300 becomes 44. No range
     * check is made here; callers clamp first.
     */
    public static byte[] bytesOf(int... ints) {
        byte[] bytes = new byte[ints.length];
        for (int i = 0; i < ints.length; i++) {
            bytes[i] = (byte) ints[i];
        }
        return bytes;
    }

    public static void partialCut() {
        Log2.debug(TAG,"printAndLineFeed= ");
        byte[] packCommand = bytesOf(0x1D, 86, 1);
        PrintCommand command = new PrintCommand();
        command.commandType = 3;
        command.deviceRegisterData = packCommand;
        enqueueCommand(command);
    }

    /**
     * Distances outside 0 to 255 become 100, so -5 and 256 both feed 100.
     */
    public static void printAndFeedPaper(int distance) {
        Log2.debug(TAG,"printAndFeedPaper printAndFeedPaper= " + distance);
        if (distance < 0 || distance > 255) {
            distance = 100;
        }
        byte[] printAndFeedPaperData = bytesOf(27, 74, distance);
        PrintCommand command = new PrintCommand();
        command.commandType = 3;
        command.deviceRegisterData = printAndFeedPaperData;
        enqueueCommand(command);
    }

    /**
     * Queues the single byte 10 as raw data.
     */
    public static void printLineFeed() {
        Log2.debug(TAG,"printAndLineFeed= ");
        byte[] packCommand = bytesOf(10);
        PrintCommand command = new PrintCommand();
        command.commandType = 3;
        command.deviceRegisterData = packCommand;
        enqueueCommand(command);
    }

    /**
     * Skips null, empty and the literal text "null". Unlike printText, it uses commandType 17 with
     * textAntiWhite true and intValue 1.
     */
    public static void printAntiWhiteText(String text) {
        if (!(text == null || text.length() == 0 || text.equals("") || text.equals("null"))) {
            Log2.info(TAG,"接收到要打印的文字 printAntiWhiteText  " + text);
            PrintCommand command = new PrintCommand();
            command.commandType = 17;
            command.textValue = text;
            command.textAntiWhite = true;
            command.intValue = 1;
            enqueueCommand(command);
        }
    }

    public static void printBarCode(int barCodeType, String content) {
        Log2.debug(TAG,"  printBarCode ==> " + barCodeType + "    " + content);
        // encodeBarCode returning null means nothing is queued.
        byte[] barCodeData = CommandBuffer.encodeBarCode(barCodeType, content);
        if (barCodeData != null) {
            PrintCommand command = new PrintCommand();
            command.commandType = 3;
            command.deviceRegisterData = barCodeData;
            enqueueCommand(command);
        }
    }

    //打印条形码并设置对齐方式
    public static void printBarCodeAligned(String content, int barCodeType, int offsetMode) {
        // Modes outside 0 to 2 become 0. When encoding succeeds, the alignment is reset to 0 after
        // the barcode command.
        if (offsetMode < 0 || offsetMode > 2) {
            offsetMode = 0;
        }
        setCodeAlignment(offsetMode);
        byte[] barCodeData = CommandBuffer.encodeBarCode(barCodeType, content);
        if (barCodeData != null) {
            Log2.debug(TAG,"  printBarCode ==> " + barCodeType + "    " + content);
            PrintCommand command = new PrintCommand();
            command.commandType = 3;
            command.deviceRegisterData = barCodeData;
            enqueueCommand(command);
            setCodeAlignment(0);
        }
    }

    /**
     * All four arrays must have the same length, or only a log line is written. The arrays are
     * stored by reference, so later changes by the caller show up in the queued command.
     */
    public static void printColumnsText(String[] colsTextArr, int[] colsWidthArr, int[] colsAlign, int[] isDoublePrint) {
        if (colsTextArr.length == colsWidthArr.length
                && colsWidthArr.length == colsAlign.length
                && colsAlign.length == isDoublePrint.length) {
            Log2.debug(TAG,"printColumnsText==   " + colsTextArr.length
                    + "   " + colsWidthArr.length
                    + "  " + colsAlign.length
                    + "  " + isDoublePrint.length);
            PrintCommand command = new PrintCommand();
            command.commandType = 15;
            command.colsTextArr = colsTextArr;
            command.colsWidthArr = colsWidthArr;
            command.colsAlign = colsAlign;
            command.isDoublePrint = isDoublePrint;
            command.textAntiWhite = false;
            enqueueCommand(command);
            return;
        }
        Log.i(TAG,"incorrect parameter length");
    }

    /**
     * Alignment outside 0 to 2 becomes 0. An empty list queues nothing, not even the alignment
     * commands.
     */
    public static void printMultiBitmap(int alignment, ArrayList arrayList) {
        if (alignment < 0 || alignment > 2) {
            alignment = 0;
        }
        if (arrayList.size() != 0) {
            Log2.debug(TAG,"printMultiBitmap==   ");
            setCodeAlignment(alignment);
            PrintCommand command = new PrintCommand();
            command.commandType = 24;
            command.alignment = alignment;
            command.arrayList = arrayList;
            enqueueCommand(command);
            setCodeAlignment(0);
        }
    }

    //打印QR码，对齐方式只支持0, 1, 2
    public static void printQrCodeAligned(int alignment, String data) {
        // Queues four commands in order: alignment, the stored QR data, the print bytes, and a
        // reset of alignment to 0.
        if (!(data == null || data.length() == 0 || data.equals("null"))) {
            Log2.debug(TAG,"printQrCode ==> ");
            if (alignment < 0 || alignment > 2) {
                alignment = 0;
            }
            setCodeAlignment(alignment);
            storeQrCodeData(data);
            byte[] printQrCodeData = bytesOf(0x1D, 40, 107, 3, 0, 49, 81, 48);
            PrintCommand command = new PrintCommand();
            command.commandType = 3;
            command.deviceRegisterData = printQrCodeData;
            enqueueCommand(command);
            setCodeAlignment(0);
        }
    }

    //打印QR码
    public static void printQrCode(String str) {
        // Same as printQrCodeAligned without the alignment commands; null, empty and "null" queue
        // nothing.
        if (!(str == null || str.length() == 0 || str.equals("null"))) {
            Log2.debug(TAG,"printQrCode ==> ");
            storeQrCodeData(str);
            byte[] printQrCodeData = bytesOf(0x1D, 40, 107, 3, 0, 49, 81, 48);
            PrintCommand command = new PrintCommand();
            command.commandType = 3;
            command.deviceRegisterData = printQrCodeData;
            enqueueCommand(command);
        }
    }

    /**
     * A null bitmap queues nothing; commandType 21 carries no alignment.
     */
    public static void printSingleBitmap(Bitmap bitmap) {
        Log2.debug(TAG,"printSingleBitmap==   ");
        if (bitmap != null) {
            PrintCommand command = new PrintCommand();
            command.commandType = 21;
            command.bitmap = bitmap;
            enqueueCommand(command);
        }
    }

    /**
     * Alignment outside 0 to 2 becomes 0. The bitmap command carries the alignment as a field,
     * between the raw alignment commands.
     */
    public static void printSingleBitmapAligned(Bitmap bitmap, int alignment) {
        if (alignment < 0 || alignment > 2) {
            alignment = 0;
        }
        if (bitmap != null) {
            Log2.debug(TAG,"printSingleBitmap==   ");
            setCodeAlignment(alignment);
            PrintCommand command = new PrintCommand();
            command.commandType = 23;
            command.alignment = alignment;
            command.bitmap = bitmap;
            enqueueCommand(command);
            setCodeAlignment(0);
        }
    }

    public static void printText(String str) {
        if (!(str == null || str.length() == 0 || str.equals("") || str.equals("null"))) {
            Log2.info(TAG,"printText   printText  " + str);
            PrintCommand command = new PrintCommand();
            command.commandType = 16;
            command.textValue = str;
            command.intValue = 0;
            enqueueCommand(command);
        }
    }

    //sendRAWData，发送原始数据（十六进制字符串）
    public static void sendRawData(String str) {
        // Each pair of characters becomes one byte, upper nibble first, after uppercasing. "1b40"
        // gives 0x1B, 0x40, and an odd trailing character is dropped, so "ABC" gives one byte
        // 0xAB. Null or empty input still queues a command whose data is null.
        Log2.debug(TAG,"sendRAWData= ");
        byte[] data = null;
        if (!(str == null || str.equals(""))) {
            String hexDigits = "0123456789ABCDEF";
            str = str.toUpperCase();
            int length = str.length() / 2;
            char[] charArray = str.toCharArray();
            byte[] bytes = new byte[length];
            for (int i = 0; i < length; i++) {
                bytes[i] = (byte) (((byte) (hexDigits.indexOf(charArray[i * 2]) << 4)) | ((byte) hexDigits.indexOf(charArray[(i * 2) + 1])));
            }
            data = bytes;
        }
        PrintCommand command = new PrintCommand();
        command.commandType = 3;
        command.deviceRegisterData = data;
        enqueueCommand(command);
    }

    /**
     * Queues a typed commandType 4 command without clamping, unlike setCodeAlignment, which queues
     * raw clamped bytes.
     */
    public static void setAlignment(int alignment) {
        Log2.debug(TAG,"setAlignment   " + alignment);
        PrintCommand command = new PrintCommand();
        command.commandType = 4;
        command.alignment = alignment;
        enqueueCommand(command);
    }

    /**
     * Positions outside 0 to 3 become 0.
     */
    public static void setBarCodeContentPrintPos(int position) {
        if (position < 0 || position > 3) {
            position = 0;
        }
        Log2.debug(TAG,"setBarCodeContentPrintPos ==> ");
        byte[] setBarCodeContentPrintPosData = bytesOf(0x1D, 72, position);
        PrintCommand command = new PrintCommand();
        command.commandType = 3;
        command.deviceRegisterData = setBarCodeContentPrintPosData;
        enqueueCommand(command);
    }

    public static void setBarCodeHeight(int height) {
        Log2.debug(TAG,"  setBarCodeHeight ==> " + height);
        // On the listed models, heights above 247 are capped at 247 before the general check. A
        // request of 300 gives 247 there, but 70 elsewhere.
        if ((AppContextHolder.getModel().contains("")
                || AppContextHolder.getModel().equals("")
                || AppContextHolder.getModel().equals("")
                || AppContextHolder.getModel().contains("Swift")
                || Build.MODEL.contains("")) && height > 247) {
            height = 247;
        }
        // Heights outside 1 to 255 fall back to 70, so 0 becomes 70.
        if (height < 1 || height > 255) {
            height = 70;
        }
        byte[] setBarCodeHeightData = bytesOf(0x1D, 104, height);
        Log2.debug(TAG,"  setBarCodeHeight 11==> " + height);
        PrintCommand command = new PrintCommand();
        command.commandType = 3;
        command.deviceRegisterData = setBarCodeHeightData;
        enqueueCommand(command);
    }

    public static void setBarCodeWidth(int width) {
        // Widths outside 1 to 6 become 1.
        if (width < 1 || width > 6) {
            width = 0x01;
        }
        Log2.debug(TAG,"  setBarCodeWidth ==> " + width);
        byte[] setBarCodeWidthData = bytesOf(0x1D, 119, width);
        PrintCommand command = new PrintCommand();
        command.commandType = 3;
        command.deviceRegisterData = setBarCodeWidthData;
        enqueueCommand(command);
    }

    /**
     * Used by the aligned print methods before and after their item. Values outside 0 to 2 become
     * 0.
     */
    public static void setCodeAlignment(int alignment) {
        Log2.info(TAG,"setCodeAlignment  " + alignment);
        if (alignment < 0 || alignment > 2) {
            alignment = 0;
        }
        byte[] data = bytesOf(0x1B, 97, alignment);
        PrintCommand command = new PrintCommand();
        command.commandType = 3;
        command.deviceRegisterData = data;
        enqueueCommand(command);
    }

    /**
     * Queues both QR codes as a single raw command built from the instance settings. Either string
     * being empty queues nothing, and exceptions are printed rather than thrown.
     */
    public final void printDoubleQrCode(String str, String str2) {
        if (!TextUtils.isEmpty(str)) {
            if (!TextUtils.isEmpty(str2)) {
                // Models reported by isModel58 or isModel80 take a separate concatenated path and
                // return before the length-capped layout below.
                if (UsbPrinter.isModel58() || UsbPrinter.isModel80()) {
                    if (!TextUtils.isEmpty(str) && !TextUtils.isEmpty(str2)) {
                        try {
                            byte[] firstData = str.getBytes(StandardCharsets.UTF_8);
                            byte[] secondData = str2.getBytes(StandardCharsets.UTF_8);
                            byte[] startCommand = {};
                            byte[] firstPrefix = {};
                            byte firstAlignment = (byte) (1 == this.firstQrAlignment ? 49 : 2 == this.firstQrAlignment ? 50 : 3 == this.firstQrAlignment ? 51 : 48);
                            byte[] firstHeader = {};
                            byte[] firstStore = {};
                            firstStore[3] = (byte) ((str.getBytes().length + 3) % 256);
                            firstStore[4] = (byte) ((str.getBytes().length + 3) / 256);
                            byte[] firstBlock = ByteUtils.concat(firstStore, firstData);
                            byte[] secondPrefix = {};
                            byte secondAlignment = (byte) (1 == this.secondQrAlignment ? 49 : 2 == this.secondQrAlignment ? 50 : 3 == this.secondQrAlignment ? 51 : 48);
                            byte[] secondHeader = {};
                            byte[] secondStore = {};
                            secondStore[3] = (byte) ((str2.getBytes().length + 3) % 256);
                            secondStore[4] = (byte) ((str2.getBytes().length + 3) / 256);
                            byte[] secondBlock = ByteUtils.concat(ByteUtils.concat(secondStore, secondData), new byte[]{});
                            byte[] buffer = new byte[firstBlock.length + 36 + secondBlock.length];
                            byte[] doubleQrData = ByteUtils.concat(ByteUtils.concat(ByteUtils.concat(ByteUtils.concat(ByteUtils.concat(ByteUtils.concat(startCommand, firstPrefix), firstHeader), firstBlock), secondPrefix), secondHeader), secondBlock);
                            PrintCommand command = new PrintCommand();
                            command.commandType = 3;
                            command.deviceRegisterData = doubleQrData;
                            enqueueCommand(command);
                            return;
                        } catch (Exception e) {
                            e.printStackTrace();
                            return;
                        }
                    }
                    return;
                }
                Log2.info(TAG,"printDoubleQR  ");
                try {
                    byte[] bytes = str.getBytes(StandardCharsets.UTF_8);
                    byte[] bytes2 = str2.getBytes(StandardCharsets.UTF_8);
                    // Each data length occupies a single byte in the layout, so more than 255
                    // bytes throws, is caught, and queues nothing.
                    if (bytes.length > 255 || bytes2.length > 255) {
                        throw new IllegalArgumentException("The length of the qr code data exceeds 255");
                    }
                    // The total size is both lengths plus 16. For "AB" and "XYZ" this gives 21
                    // bytes: a 10-byte header, the first data at offsets 10 and 11, and the second
                    // part at offsets 12 to 20.
                    byte[] firstPart = new byte[((bytes.length + 6) + (bytes2.length + 6) + 4)];
                    firstPart[0] = (byte) 0x1f;
                    firstPart[1] = (byte) 0x51;
                    firstPart[2] = (byte) 0x02;
                    firstPart[3] = (byte) this.firstQrSize;
                    firstPart[4] = (byte) 0x00;
                    firstPart[5] = (byte) this.secondQrSize;
                    firstPart[6] = (byte) 0x00;
                    firstPart[7] = (byte) bytes.length;
                    firstPart[8] = (byte) this.firstQrAlignment;
                    firstPart[9] = (byte) this.firstQrMargin;
                    System.arraycopy(bytes, 0, firstPart, 10, bytes.length);

                    byte[] secondPart = new byte[(bytes2.length + 6)];
                    secondPart[0] = (byte) 0x00;
                    // Spacing is cast to one byte, so the constructor's -64 is sent as 0xC0. Sizes
                    // or spacings above 255 wrap the same way, for example 300 becomes 44.
                    secondPart[1] = (byte) this.secondQrSpacing;
                    secondPart[2] = (byte) 0x00;
                    secondPart[3] = (byte) bytes2.length;
                    secondPart[4] = (byte) this.secondQrAlignment;
                    secondPart[5] = (byte) this.secondQrMargin;
                    System.arraycopy(bytes2, 0, secondPart, 6, bytes2.length);
                    // The second part starts right after the first data, at offset first length
                    // plus 10.
                    System.arraycopy(secondPart, 0, firstPart, (bytes.length + 6) + 4, secondPart.length);
                    PrintCommand command = new PrintCommand();
                    command.commandType = 3;
                    command.deviceRegisterData = firstPart;
                    enqueueCommand(command);
                    return;
                }
                catch (Exception e2) {
                    e2.printStackTrace();
                    return;
                }
            }
        }
        return;
    }

    public final void setFirstQrAlignment(int alignment) {
        // Alignment outside 0 to 3 becomes 0. printDoubleQrCode writes the value as-is into the
        // header.
        this.firstQrAlignment = (alignment < 0 || alignment > 3) ? 0 : alignment;
    }

    public final void setFirstQrMargin(int margin) {
        // Margins outside 0 to 40 become 0.
        this.firstQrMargin = (margin < 0 || margin > 40) ? 0 : margin;
    }

    public final void setFirstQrSize(int size) {
        Log2.info(TAG,"setDoubleQRSize  ");
        // Sizes outside 1 to 15 fall back to 4.
        if (size < 1 || size > 15) {
            size = 4;
        }
        this.firstQrSize = size;
    }

    /**
     * Acts only when the flag changes. For SPI the printer is closed and threads restarted; for
     * USB the printer is reinitialised first. For other types only the flag is updated.
     */
    public final void setPrinterEnabled(boolean enabled) {
        PrinterService printerService = PrinterService.getInstance();
        if (printerService.printerEnabled != enabled) {
            printerService.printerEnabled = enabled;
            int connectType = PrinterService.connectType;
            if (connectType == PrinterServiceProxy.SPI.value) {
                PrinterStatusThread.pendingStatus.clear();

                PrinterService.closePrinter();
                printerService.startThreads();
                return;
            }
            if (connectType == PrinterServiceProxy.USB.value) {
                PrinterService.usbPrinter = UsbPrinter.getInstance();
                PrinterStatusThread.pendingStatus.clear();
                PrinterService.usbPrinter.initPrinter();
                printerService.startThreads();
            }
        }
    }

    public final void setSecondQrAlignment(int alignment) {
        this.secondQrAlignment = (alignment < 0 || alignment > 3) ? 0 : alignment;
    }

    public final void setSecondQrMargin(int margin) {
        this.secondQrMargin = (margin < 0 || margin > 40) ? 0 : margin;
    }

    public final void setSecondQrSize(int size) {
        // Not clamped; printDoubleQrCode truncates it to one byte.
        this.secondQrSize = size;
    }

    public final void setSecondQrSpacing(int spacing) {
        // Not clamped; negative values are allowed and are sent as their low byte.
        this.secondQrSpacing = spacing;
    }
}
