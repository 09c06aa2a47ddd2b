package io.flutter.plugin.common;

/** Stand-in for the Flutter host's plug-in registry: the permission result listener. */
public interface PluginRegistry {
    interface RequestPermissionsResultListener {
        boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
    }
}
