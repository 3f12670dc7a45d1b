/*
 * Keeps the application context in a static field for the SDK's other helpers and derives app
 * facts from it: the version name, a user agent string, and a root check. setContext must run
 * first; every other method except isRooted reads sContext.
 */
package net.talveren.atlas.internal.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import java.io.File;

import net.talveren.atlas.Atlas;

/**
 * The application's context and what the SDK reads from it.
 */
public final class AppInfoSource {
    private static final String TAG = "AppInfoSource";
    private static final String[] SU_PATHS = {
            "/system/bin/su", "/system/xbin/su", "/sbin/su", "/system/su",
            "/system/sd/xbin/su", "/data/local/su", "/data/local/bin/su", "/data/local/xbin/su"
    };

    private static Context sContext;

    public static void setContext(Context context) {
        // The application context is stored, so an activity passed in is not held after it ends.
        sContext = context.getApplicationContext();
    }

    public static Context getContext() {
        return sContext;
    }

    public static boolean isRooted() {
        // Returns true at the first listed su path that exists; the device counts as not rooted
        // only when none of them exist.
        for (String path : SU_PATHS) {
            if (new File(path).exists()) {
                return true;
            }
        }
        return false;
    }

    public static String getAppVersion() {
        try {
            return sContext.getPackageManager().getPackageInfo(sContext.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            GLog.w(TAG, e.getMessage());
            // Falls back to an empty version so that getUserAgent still builds, giving "pkg/
            // AtlasSDK/…".
            return "";
        }
    }

    public static String getUserAgent() {
        // The format is package/version, then AtlasSDK/ and the SDK version, then (Android
        // release; model).
        return sContext.getPackageName() + "/" + getAppVersion() + " AtlasSDK/" + Atlas.SDK_VERSION
                + " (Android " + Build.VERSION.RELEASE + "; " + Build.MODEL + ")";
    }
}
