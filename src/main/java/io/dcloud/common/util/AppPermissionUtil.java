package io.dcloud.common.util;

import android.content.Context;
import android.content.pm.ShortcutManager;
import android.os.Build;

import io.dcloud.common.DHInterface.IApp;
import io.dcloud.common.ui.PermissionGuideWindow;

public class AppPermissionUtil {

    /**
     * 1 when the launcher takes no desktop shortcuts from this app (with showGuide the permission
     * guide is shown then), 0 when it does. appid, tip and force are not needed here.
     */
    public static int checkNoShortcutPermionGuide(Context context, String appName, boolean showGuide, IApp app,
                                                  String appid, String tip, boolean force) {
        // getSystemService(Class) needs API 23 and pinned shortcuts need API 26, so older systems
        // always get 1.
        if (Build.VERSION.SDK_INT >= 26
                && context.getSystemService(ShortcutManager.class).isRequestPinShortcutSupported()) {
            return 0;
        }
        if (showGuide) {
            // showGuide needs app, and its activity, to be non-null.
            PermissionGuideWindow.getInstance(app.getActivity()).showWindow(appName);
        }
        return 1;
    }
}
