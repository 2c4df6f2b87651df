package io.dcloud.common.adapter.util;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.webkit.WebView;

public class PlatformUtil {
    /** The app's SharedPreferences of that name. */
    public static SharedPreferences getOrCreateBundle(String bundle) {
        // AndroidResources.sContext must be set first.
        return AndroidResources.sContext.getSharedPreferences(bundle, Context.MODE_PRIVATE);
    }

    public static String getBundleData(String bundle, String key) {
        return getOrCreateBundle(bundle).getString(key, null);
    }

    public static void setBundleData(String bundle, String key, String value) {
        // commit writes synchronously, so the caller waits for the disk.
        getOrCreateBundle(bundle).edit().putString(key, value).commit();
    }

    public static void removeBundleData(String bundle, String key) {
        getOrCreateBundle(bundle).edit().remove(key).commit();
    }

    /** A process other than the main one gives its WebViews their own data folder (Android 9+ refuses a shared one). */
    public static void disableWebViewMultiProcess(Context context) {
        // Application.getProcessName exists only from API 28 on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            String process = Application.getProcessName();
            if (process != null && !process.equals(context.getPackageName())) {
                try {
                    // Example: the process "<package>:web" gets the suffix "web". This must happen
                    // before the first WebView of the process.
                    WebView.setDataDirectorySuffix(process.replace(context.getPackageName() + ":", ""));
                } catch (IllegalStateException e) {
                    // already set, or a WebView is already in use in this process
                }
            }
        }
    }

    public static Object invokeMethod(String className, String methodName, Object target) {
        try {
            // Takes only a public no-argument method. Returns null when the class or method is
            // missing, when the call throws, or when the method is void.
            return Class.forName(className).getMethod(methodName).invoke(target);
        } catch (Exception e) {
            return null;
        }
    }
}
