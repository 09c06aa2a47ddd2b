/*
 * Runs the plug-in the way a Flutter host would, inside a Robolectric test. The plug-in is
 * attached to the engine and then to an activity. A listener is put on the discovery stream. Each
 * method is then called by channel name through call, which fills an argument map from key and
 * value pairs. call keeps idling the main looper until the plug-in's Result answers, so every step
 * finishes before the next one starts.
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import app.printing2.EscPosPrinterPlugin;

import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodChannel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * The plug-in's example. It does the Flutter host's part: attaches EscPosPrinterPlugin with an
 * activity, listens on the discovery stream and calls both method channels by name, printing each
 * answer. Settings: example.target (default TCP:127.0.0.1:9100), example.pdf (a PDF to print).
 */
@RunWith(RobolectricTestRunner.class)
public class PluginExample {
    /**
     * The one messenger shared by the plug-in binding, the discovery listener and every call, so a
     * method invoked here reaches what the plug-in set up on the same object.
     */
    private final BinaryMessenger messenger = new BinaryMessenger();

    @Test
    public void run() {
        String target = System.getProperty("example.target", "TCP:127.0.0.1:9100");
        String pdf = System.getProperty("example.pdf");
        EscPosPrinterPlugin plugin = new EscPosPrinterPlugin();
        // The engine binding comes first because it hands the plug-in this messenger and the
        // application context; the activity binding follows on a Robolectric activity that has
        // been taken through setup.
        plugin.onAttachedToEngine(new FlutterPluginBinding(RuntimeEnvironment.getApplication(), messenger));
        plugin.onAttachedToActivity(new ActivityPluginBinding(Robolectric.buildActivity(Activity.class).setup().get()));
        // The listener is set before any call, so discovery events sent while later calls run are
        // printed too.
        messenger.listen("flutter_esc_pos_printer/discovery", null, event -> System.out.println("discovered " + event));

        String escPos = "flutter_esc_pos_printer";
        call(escPos, "connect", "target", target);
        call(escPos, "sendData", "target", target, "data", "Hello from the ESC/POS channel\n".getBytes(StandardCharsets.UTF_8));
        // printFromPdfUrl runs only when example.pdf is set; without it the ESC/POS sequence goes
        // straight from sendData to getStatus.
        if (pdf != null) call(escPos, "printFromPdfUrl", "target", target, "url", pdf);
        call(escPos, "getStatus", "target", target);
        call(escPos, "disconnect", "target", target);

        String epson = "flutter_esc_pos_printer/epson";
        // Only connect names the target on this channel; the text, alignment and feed calls and
        // sendData that follow carry no target.
        call(epson, "connect", "target", target);
        call(epson, "addTextAlign", "align", 1);
        call(epson, "addText", "text", "Hello from the Epson channel\n");
        call(epson, "addFeedLine", "lines", 3);
        call(epson, "sendData");
        call(epson, "disconnect");
    }

    /** Calls a method by channel name and prints its answer once the main looper has delivered it. */
    private void call(String channel, String method, Object... pairs) {
        // pairs alternate key and value, so ("target", t, "data", d) gives {target=t, data=d}. An
        // odd count throws ArrayIndexOutOfBoundsException at pairs[i + 1], and a key that is not a
        // String throws ClassCastException.
        Map<String, Object> arguments = new HashMap<>();
        for (int i = 0; i < pairs.length; i += 2) arguments.put((String) pairs[i], pairs[i + 1]);
        // A one-element array, because the anonymous Result can only write to an effectively final
        // local.
        String[] answer = new String[1];
        messenger.invokeMethod(channel, method, arguments, new MethodChannel.Result() {
            @Override
            public void success(Object result) {
                answer[0] = "success " + result;
            }

            @Override
            public void error(String code, String message, Object details) {
                answer[0] = "error " + code + ": " + message;
            }

            @Override
            public void notImplemented() {
                answer[0] = "not implemented";
            }
        });
        // The answer comes through tasks posted to the main looper, which Robolectric does not run
        // by itself. The loop idles the looper until one of the three Result methods has set
        // answer[0], and gives up after 30 seconds, in which case the line printed shows null.
        long end = System.currentTimeMillis() + 30_000;
        while (answer[0] == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            // Yields so that worker threads doing the call's job get time between idles.
            Thread.yield();
        }
        System.out.println(channel + " " + method + " -> " + answer[0]);
    }
}
