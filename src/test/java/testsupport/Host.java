/*
 * Attaches EscPosPrinterPlugin to a BinaryMessenger the way a Flutter engine would, then drives
 * its channels. start sends a method call with an Answer as its result; call also waits, running
 * the main looper in await until the answer is done. holdWorker parks the plug-in's executor so
 * tests can queue jobs behind it. read collects the bytes a plug-in connection writes to a test
 * socket.
 */
package testsupport;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import app.printing2.EscPosPrinterPlugin;

import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodChannel;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.Socket;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** The Flutter host's part for tests: attaches the plug-in, calls its channels, runs the main looper. */
public final class Host {
    public final BinaryMessenger messenger = new BinaryMessenger();
    public final EscPosPrinterPlugin plugin = new EscPosPrinterPlugin();
    /**
     * Discovery events may be added from another thread while the test reads the list;
     * CopyOnWriteArrayList allows both.
     */
    public final List<Object> events = new CopyOnWriteArrayList<>();
    public ActivityPluginBinding activityBinding;

    public Host() {
        plugin.onAttachedToEngine(new FlutterPluginBinding(RuntimeEnvironment.getApplication(), messenger));
    }

    public Host withActivity() {
        // A real activity, created, started and resumed by Robolectric, for calls that need one.
        activityBinding = new ActivityPluginBinding(Robolectric.buildActivity(Activity.class).setup().get());
        plugin.onAttachedToActivity(activityBinding);
        return this;
    }

    public Host listen() {
        // Subscribes to the discovery event channel and collects every event it sends into events.
        messenger.listen("flutter_esc_pos_printer/discovery", null, (EventChannel.EventSink) events::add);
        return this;
    }

    /** One answer of a method call. */
    public static final class Answer implements MethodChannel.Result {
        /**
         * Fields are volatile because the plug-in may answer on its worker thread while await
         * polls on the test thread; done is written last, so once it reads true the value or code
         * written before it is visible too.
         */
        public volatile boolean done;
        public volatile Object value;
        public volatile String code;
        public volatile String message;
        public volatile boolean notImplemented;

        @Override
        public void success(Object result) {
            value = result;
            done = true;
        }

        @Override
        public void error(String errorCode, String errorMessage, Object errorDetails) {
            code = errorCode;
            message = errorMessage;
            done = true;
        }

        @Override
        public void notImplemented() {
            notImplemented = true;
            done = true;
        }
    }

    public static Map<String, Object> args(Object... pairs) {
        Map<String, Object> map = new HashMap<>();
        // Reads keys and values in turn: args("url", path, "width", 80) gives two entries. An odd
        // count fails on the missing value, a non-String key fails on the cast, and a repeated key
        // keeps its last value.
        for (int i = 0; i < pairs.length; i += 2) map.put((String) pairs[i], pairs[i + 1]);
        return map;
    }

    /** Calls a method on a channel and waits for its answer. */
    public Answer call(String channel, String method, Map<String, Object> arguments) {
        Answer answer = start(channel, method, arguments);
        // Returns only once the plug-in has answered in one of the three ways, or fails the test
        // after ten seconds.
        await(() -> answer.done);
        return answer;
    }

    /** Calls a method on a channel without waiting for its answer. */
    public Answer start(String channel, String method, Map<String, Object> arguments) {
        Answer answer = new Answer();
        messenger.invokeMethod(channel, method, arguments, answer);
        return answer;
    }

    /** Holds the plug-in's one worker thread until the latch is counted down, so jobs queue behind it. */
    public CountDownLatch holdWorker() {
        CountDownLatch latch = new CountDownLatch(1);
        // latch.await returns a value, so this is submitted as a Callable; its ten-second limit
        // frees the worker even if the latch is never counted down.
        plugin.executor.submit(() -> latch.await(10, TimeUnit.SECONDS));
        return latch;
    }

    public Answer call(String method, Map<String, Object> arguments) {
        // Calls on the default channel.
        return call("flutter_esc_pos_printer", method, arguments);
    }

    /** Runs the main looper until the condition holds; fails after ten seconds. */
    public static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        // The condition is tested before idling, so one that already holds returns at once.
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Reads what a printer connection sends until it has at least count bytes or ten seconds pass. */
    public static byte[] read(Socket socket, int count) throws Exception {
        // Each read blocks for at most ten seconds and throws if nothing arrives in that time.
        socket.setSoTimeout(10_000);
        InputStream in = socket.getInputStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        while (out.size() < count) {
            int n = in.read(buffer);
            // The peer closed the connection; what came so far is returned, which may be less than
            // count. A single read may also bring more than count bytes.
            if (n < 0) break;
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
