/*
 * Holds the application context and package name for static helpers elsewhere.
 * initAndroidResources or DeviceInfo.initPath must run before getMetaValue, which reads sContext.
 */
package io.dcloud.common.adapter.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

public class AndroidResources {
    public static String packageName;
    /** The application context, kept by initAndroidResources and DeviceInfo.initPath. */
    public static Context sContext;

    public static void initAndroidResources(Context context) {
        // The application context is kept rather than the caller's, so an activity passed in is
        // not held after it ends.
        sContext = context.getApplicationContext();
        packageName = context.getPackageName();
    }

    /** The application's meta-data value as a String, null if absent. */
    public static String getMetaValue(String key) {
        try {
            ApplicationInfo info = sContext.getPackageManager().getApplicationInfo(sContext.getPackageName(), PackageManager.GET_META_DATA);
            Object value = info.metaData == null ? null : info.metaData.get(key);
            // A meta-data value of any type comes back as text, e.g. an integer 5 becomes "5".
            return value == null ? null : String.valueOf(value);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
