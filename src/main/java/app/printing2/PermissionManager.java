/*
 * Checks and requests the Bluetooth runtime permissions that fit the device's API level and
 * reports the outcome through Kotlin callbacks. API 31 and later use the connect and scan
 * permissions; older releases use the legacy Bluetooth, admin and fine-location set.
 * requestPermissions needs the activity field set from outside before it can ask. The answer
 * arrives in onRequestPermissionsResult, which must be registered as a listener and only handles
 * request code 9876.
 */
package app.printing2;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.app.Activity;

import io.flutter.plugin.common.PluginRegistry;

import kotlin.jvm.functions.Function1;

import java.util.ArrayList;
import java.util.List;

public final class PermissionManager implements PluginRegistry.RequestPermissionsResultListener {

    /**
     * Used when SDK_INT is at least 31 (Android 12).
     */
    public static final String[] modernPermissions = {"android.permission.BLUETOOTH_CONNECT", "android.permission.BLUETOOTH_SCAN"};

    /**
     * Used below API 31.
     */
    public static final String[] legacyPermissions = {"android.permission.BLUETOOTH", "android.permission.BLUETOOTH_ADMIN", "android.permission.ACCESS_FINE_LOCATION"};

    public final Context context;

    /**
     * Set from outside; while it is null, requestPermissions answers FALSE without asking.
     */
    public Activity activity;

    /**
     * Holds the callback waiting for the system result; a non-null value means a request is in
     * flight.
     */
    public Function1 pendingCallback;

    public PermissionManager(Context context) {
        this.context = context;
    }

    /**
     * Builds the text for the PERMISSION_DENIED error; once anything is missing, the wording
     * depends only on the API level, not on which permission is missing.
     */
    public final String getPermissionMessage() {
        String[] perms = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? modernPermissions : legacyPermissions;
        List missing = new ArrayList();
        for (String perm : perms) {
            if (context.checkSelfPermission(perm) != PackageManager.PERMISSION_GRANTED) {
                missing.add(perm);
            }
        }
        if (missing.isEmpty()) {
            return "Bluetooth permissions granted";
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return "Bluetooth permissions required. Please grant Bluetooth Connect and Scan permissions in Settings.";
        }
        return "Bluetooth and Location permissions required. Please grant permissions in Settings.";
    }

    /**
     * Returns false at the first permission that is not granted.
     */
    public final boolean hasPermissions() {
        String[] perms = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? modernPermissions : legacyPermissions;
        for (String perm : perms) {
            if (context.checkSelfPermission(perm) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * The callback gets TRUE at once if everything is already granted, or FALSE if no activity is
     * attached. Otherwise it is stored and answered later from onRequestPermissionsResult. A
     * second request before that result waits for the same result.
     */
    public final void requestPermissions(Function1 callback) {
        if (hasPermissions()) {
            callback.invoke(Boolean.TRUE);
            return;
        }
        Activity activity = this.activity;
        if (activity == null) {
            callback.invoke(Boolean.FALSE);
            return;
        }
        Function1 earlier = this.pendingCallback;
        if (earlier != null) {
            // Chains the new callback after the earlier one, so both get the same result in
            // request order and no second system dialog is opened.
            this.pendingCallback = granted -> {
                earlier.invoke(granted);
                return callback.invoke(granted);
            };
            return;
        }
        this.pendingCallback = callback;
        String[] perms = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? modernPermissions : legacyPermissions;
        // 9876 is the request code matched in onRequestPermissionsResult
        activity.requestPermissions(perms, 9876);
    }

    @Override
    public final boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != 9876) {
            return false;
        }
        // An empty grantResults array, which Android delivers when the request is interrupted,
        // counts as not granted.
        boolean allGranted = !(grantResults.length == 0);
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                allGranted = false;
                break;
            }
        }
        Function1 callback = this.pendingCallback;
        if (callback != null) {
            callback.invoke(allGranted);
        }
        // Cleared after the callback runs, so the next requestPermissions call starts a fresh
        // system request.
        this.pendingCallback = null;
        // Returning true tells the registry that this listener handled code 9876.
        return true;
    }
}
