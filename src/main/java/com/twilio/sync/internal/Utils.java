package com.twilio.sync.internal;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

/**
 * The values the client describes its app and device with.
 */
public final class Utils {
    private Utils() {
    }

    /**
     * The app's label, or its package name when it has none.
     */
    public static String getAppName(Context context) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    /**
     * The app's versionName; null when the package manager does not know it.
     */
    public static String getAppVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public static String getDeviceName() {
        return Build.MODEL;
    }

    public static String getDeviceManufacturer() {
        return Build.MANUFACTURER;
    }

    public static String getDeviceType() {
        return Build.DEVICE;
    }
}
