package ru.cyvatix.core.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

public class CoreCyvatixUtils {

    /**
     * The preferences file named after the package, where MarkerManager keeps the marker.
     */
    public static SharedPreferences getPreferences(Context context) {
        // Private mode, in a file named after the package.
        return context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
    }

    /**
     * The time the app was first installed, in milliseconds; 0 when the package is unknown.
     */
    public static Long getAppInstallDate(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).firstInstallTime;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("cyvatix_core", "No package info: " + e.getMessage());
            // 0 stands for "unknown" here, which callers cannot tell apart from the epoch.
            return 0L;
        }
    }
}
