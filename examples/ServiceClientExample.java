/*
 * Drives PrinterHelper against a PrinterServiceStandIn bound through Robolectric. The service
 * object gets its answers first. It is then registered for a component name, and the application
 * binds that name with PrinterHelper.instance.connection. PrinterHelper's calls are made once the
 * main looper has delivered the connection. The example then prints the getters' results and the
 * calls that service.calls recorded, and unbinds.
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import printer2.PrinterHelper;
import printerservice.PrinterServiceStandIn;

/**
 * The service client's example: binds the printer service stand-in through PrinterHelper's
 * connection on the application context, connects a printer, makes a few calls, and prints what
 * the service recorded and what the getters returned.
 */
@RunWith(RobolectricTestRunner.class)
public class ServiceClientExample {

    @Test
    public void run() {
        PrinterServiceStandIn service = new PrinterServiceStandIn();
        service.answers.put(6, 7);
        service.answers.put(4, "receipt-80");
        service.answers.put(53, 0);
        ComponentName name = new ComponentName("com.example.printer", "com.example.printer.PrinterService");
        Application app = RuntimeEnvironment.getApplication();
        // Robolectric hands this service object to whichever bindService call names this
        // component, so the Intent on the next line has to carry the same ComponentName.
        shadowOf(app).setComponentNameAndServiceForBindService(name, service);
        app.bindService(new Intent().setComponent(name), PrinterHelper.instance.connection, Context.BIND_AUTO_CREATE);
        // Robolectric delivers the connection on the main looper; idling it here runs the
        // connection's callback before any PrinterHelper call is made.
        shadowOf(Looper.getMainLooper()).idle();

        PrinterHelper printer = PrinterHelper.instance;
        printer.connectPrinter("Built-in printer");
        printer.setFontSize(28);
        printer.printTextLine("Hello from the service client", 1, 0);
        printer.printKeyValue("Total", "9.99");
        printer.commitBuffer();
        System.out.println("session " + printer.sessionId + ", model " + printer.getModel() + ", paper status " + printer.getPaperStatus());
        for (PrinterServiceStandIn.Call call : service.calls) System.out.println("service got " + call);
        // Unbinds at the end, after the recorded calls have been printed.
        printer.unbindPrinterService(app);
    }
}
