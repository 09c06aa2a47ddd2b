/*
 * Checks that PrinterHelper turns each of its calls into one call on the bound printer service,
 * with a fixed call code, the session id and the arguments in a fixed order. Each test binds the
 * shared helper's connection to a fresh PrinterServiceStandIn through Robolectric's bind shadow,
 * then connects "Printer 1" so that call 0 is the connect call and the session is 42. The service
 * object records every call and replies from an answers map keyed by call code. Later tests check
 * that calls are dropped when no service is bound and that remote failures fall back to default
 * values.
 */
package printer2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Binder;
import android.os.DeadObjectException;
import android.os.IBinder;
import android.os.Looper;

import callbacks.QrCodeCallback;
import listeners.StatusListener;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import printerservice.PrinterServiceStandIn;

@RunWith(RobolectricTestRunner.class)
public class PrinterHelperTest {
    /**
     * The component that bindService resolves; the shadow maps it to the service object, so no
     * real package has to exist.
     */
    private static final ComponentName SERVICE = new ComponentName("com.example.printer", "com.example.printer.PrinterService");

    /**
     * The helper is a shared instance, and printerService is read statically, so binding state
     * carries between tests; bind() rebinds before each one to reset it.
     */
    private final PrinterHelper helper = PrinterHelper.instance;
    /**
     * A new service per test, so its calls list starts empty and holds only this test's traffic.
     */
    private final PrinterServiceStandIn service = new PrinterServiceStandIn();
    private Application app;

    @Before
    public void bind() {
        app = RuntimeEnvironment.getApplication();
        // Registers the service under SERVICE before binding; without this the bind has nothing to
        // connect to.
        shadowOf(app).setComponentNameAndServiceForBindService(SERVICE, service);
        app.bindService(new Intent().setComponent(SERVICE), helper.connection, Context.BIND_AUTO_CREATE);
        // Robolectric delivers onServiceConnected through the main looper, so it must be idled
        // before printerService is set and connectPrinter can reach the service.
        shadowOf(Looper.getMainLooper()).idle();
        // Code 6 is the call connectPrinter sends; answering 42 gives the session id that
        // assertLast expects on every later call.
        service.answers.put(6, 42);
        helper.connectPrinter("Printer 1");
    }

    private PrinterServiceStandIn.Call last() {
        // The call recorded most recently; calls is in arrival order, so this is the one the
        // helper just made.
        return service.calls.get(service.calls.size() - 1);
    }

    /**
     * Compares the arguments as a list in the order they reached the service; array arguments are
     * expected in their text form, so int[]{1, 2} is checked as "[1, 2]".
     */
    private void assertLast(int code, Object... arguments) {
        assertEquals(code, last().code);
        assertEquals(42, last().session);
        assertEquals(List.of(arguments), last().arguments);
    }

    private static IBinder binder() {
        // A fresh Binder whose identity can be followed through the service's records.
        return new Binder();
    }

    @Test
    public void bindsConnectsAndUnbinds() {
        assertNotNull(PrinterHelper.printerService);
        assertEquals(6, service.calls.get(0).code);
        assertEquals(List.of("Printer 1"), service.calls.get(0).arguments);
        assertEquals(42, helper.sessionId);

        // Unbinding alone leaves printerService set; only the disconnect callback clears it.
        helper.unbindPrinterService(app);
        assertTrue(shadowOf(app).getUnboundServiceConnections().contains(helper.connection));
        helper.connection.onServiceDisconnected(SERVICE);
        assertNull(PrinterHelper.printerService);
    }

    @Test
    public void printCallsReachTheServiceInTheirOrder() {
        helper.printTextLine("Hi", 1, 2);
        // The helper reorders its arguments: printTextLine("Hi", 1, 2) reaches the service as 1,
        // 2, "Hi".
        assertLast(22, 1, 2, "Hi");
        helper.printTextAtPosition(3, "At");
        assertLast(20, "At", 3);
        helper.printKeyValue("Total", "9.99");
        assertLast(28, "Total", "9.99");
        helper.printTable(new String[]{"a", "b"}, new int[]{1, 2}, new int[]{0, 2}, new int[]{0, 1});
        // The String array is expected as a list, and the three int arrays as text.
        assertLast(26, List.of("a", "b"), "[1, 2]", "[0, 2]", "[0, 1]");
        helper.printBarcodeSized(2, 80, 8, "123");
        assertLast(29, "123", 2, 80, 8);
        IBinder callback = binder();
        // Only asBinder is provided; the service must receive the callback's binder, not the
        // callback object.
        helper.printQrCode("qr", new QrCodeCallback() {
            @Override
            public IBinder asBinder() {
                return callback;
            }
        });
        assertLast(15, "qr", callback);
        helper.printBitmap(Bitmap.createBitmap(3, 2, Bitmap.Config.ARGB_8888));
        // The bitmap arrives as an object, so only its width, 3, is checked to show it is the one
        // sent.
        assertEquals(3, ((Bitmap) last().arguments.get(0)).getWidth());
        helper.sendRawText("raw");
        assertLast(34, "raw");
        helper.sendRawBytes(new byte[]{27, 64});
        assertLast(42, "[27, 64]");
    }

    @Test
    public void settingsReachTheService() {
        helper.setTextScaleX(1.5F);
        assertLast(3, 1.5F);
        helper.setCutterEnabled(true);
        assertLast(8, true);
        helper.setFontFamily("mono");
        assertLast(12, "mono");
        helper.setUnderline(1);
        assertLast(76, 1);
    }

    @Test
    public void gettersAnswerWhatTheServiceHolds() {
        // Answers are keyed by call code; each getter below returns what its code is mapped to.
        service.answers.put(1, "SN-1");
        service.answers.put(47, true);
        service.answers.put(53, 7);
        service.answers.put(49, new ArrayList<>(List.of("job 1", "job 2")));
        assertEquals("SN-1", helper.getSerialNumber());
        // Even a getter with no arguments sends the session id, which assertLast checks as 42.
        assertLast(1);
        assertTrue(helper.isPrinterConnected());
        assertEquals(7, helper.getPaperStatus());
        assertEquals(List.of("job 1", "job 2"), helper.getPrintJobs());
    }

    @Test
    public void listenersAndCallbacksGoAsBinders() {
        IBinder binder = binder();
        StatusListener listener = () -> binder;
        helper.registerStatusListener(listener);
        assertLast(16, binder);
        helper.setPrintCallback(() -> binder);
        assertLast(9, binder);
        // This unregister call takes the StatusListener, and only the binder identity is checked,
        // not the call code.
        helper.unregisterErrorListener(listener);
        assertSame(binder, last().arguments.get(0));
    }

    @Test
    public void bufferAndDeviceCallsReachTheService() {
        helper.clearBuffer();
        assertLast(21);
        helper.commitBuffer();
        assertLast(38);
        helper.setBufferSize(4096);
        assertLast(19, 4096);
        helper.resetPrinter();
        assertLast(2);
        helper.restartPrinter();
        assertLast(39);
        helper.enterSleepMode();
        assertLast(35);
        helper.closeService();
        assertLast(32);
    }

    @Test
    public void withoutAServiceCallsDoNothingAndGettersFallBack() {
        // Clears printerService while the service object stays registered, so any call that still
        // got through would show up in its records.
        helper.connection.onServiceDisconnected(SERVICE);
        helper.printTextLine("Hi", 0, 0);
        helper.clearBuffer();
        // Only the connect call from bind() is recorded: both calls above were dropped.
        assertEquals(1, service.calls.size());
        // With no service, each getter answers its fallback: "" for text, -1 for numbers, false
        // for flags and an empty list.
        assertEquals("", helper.getModel());
        assertEquals(-1, helper.getBatteryLevel());
        assertFalse(helper.isPrinterConnected());
        assertTrue(helper.getFontList().isEmpty());
    }

    @Test
    public void remoteFailuresAreSwallowedAndKeepTheSession() {
        // A binder whose transact always throws DeadObjectException, so every remote call fails;
        // all other methods return null.
        IBinder dead = (IBinder) Proxy.newProxyInstance(IBinder.class.getClassLoader(), new Class<?>[]{IBinder.class},
                (proxy, method, arguments) -> {
                    if (method.getName().equals("transact")) throw new DeadObjectException();
                    return null;
                });
        helper.connection.onServiceConnected(SERVICE, dead);
        helper.connectPrinter("Printer 2");
        // The failed connect leaves the session from setup unchanged.
        assertEquals(42, helper.sessionId);
        assertEquals("", helper.getModelName());
        assertEquals(-1, helper.getPaperStatus());
        // Must return without throwing, even though transact fails.
        helper.resetPrinter();

        helper.connection.onServiceConnected(SERVICE, service);
        helper.connectPrinter("");
        // After rebinding the working service, connecting with an empty name sends nothing, and
        // the calls made on the failing binder never reached it, so only the setup call is
        // recorded.
        assertEquals(1, service.calls.size());
    }
}
