package io.dcloud.common.adapter.util;

import android.os.Build;

public class MobilePhoneModel {
    public static final String GOOGLE = "google";

    /** HTML5 geolocation works in the WebView where the Google location service is there, i.e. Google's own devices. */
    public static boolean checkDeviceHtml5Geo() {
        // Either field counts, and case is ignored.
        return GOOGLE.equalsIgnoreCase(Build.BRAND) || GOOGLE.equalsIgnoreCase(Build.MANUFACTURER);
    }

    public static String getDeviceRomVersionName() {
        return Build.DISPLAY;
    }
}
