package io.flutter.plugin.common;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the Flutter host's messenger. It keeps the handlers that channels register, by
 * channel name, so that the one doing the host's part can call a method or listen on a stream.
 */
public final class BinaryMessenger {
    public final Map<String, MethodChannel.MethodCallHandler> methodHandlers = new HashMap<>();
    public final Map<String, EventChannel.StreamHandler> streamHandlers = new HashMap<>();

    /** Calls the handler registered for the channel, as the host does for a call from Dart. */
    public void invokeMethod(String channel, String method, Object arguments, MethodChannel.Result result) {
        MethodChannel.MethodCallHandler handler = methodHandlers.get(channel);
        if (handler == null) {
            result.notImplemented();
            return;
        }
        // Calls the handler at once on the caller's thread, where Flutter delivers method calls on
        // the platform's main thread.
        handler.onMethodCall(new MethodCall(method, arguments), result);
    }

    /** Starts listening on the stream of the channel, as Dart does. */
    public void listen(String channel, Object arguments, EventChannel.EventSink sink) {
        streamHandlers.get(channel).onListen(arguments, sink);
    }

    public void cancel(String channel, Object arguments) {
        streamHandlers.get(channel).onCancel(arguments);
    }
}
