package io.dcloud.common.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Icon;
import android.os.Build;

import io.dcloud.common.DHInterface.IApp;

public class ShortCutUtil {

    /** Whether the launcher has a pinned shortcut of this app named name. */
    public static boolean hasShortcut(Context context, String name) {
        // Pinned shortcuts and ShortcutManager exist only from API 26, so below that the answer is
        // always no.
        if (Build.VERSION.SDK_INT < 26 || name == null) {
            return false;
        }
        for (ShortcutInfo info : context.getSystemService(ShortcutManager.class).getPinnedShortcuts()) {
            // Matches by label only, so any pinned shortcut with the same label counts as this
            // app's.
            if (name.contentEquals(info.getShortLabel())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Asks the launcher for a pinned shortcut that opens the app, labelled name (null: the app's
     * name) with the image at iconPath. Without force nothing is asked when the shortcut exists.
     * Returns 1 when the launcher takes no shortcuts (the permission guide shown when showGuide),
     * else 0. The last argument is not needed here.
     */
    public static int createShortcutGuide(IApp app, String iconPath, String name, boolean force, boolean showGuide,
                                          boolean unused) {
        Activity activity = app.getActivity();
        String label = name != null ? name : app.obtainAppName();
        // The permission check comes first, so a launcher without shortcut support shows the guide
        // even when the shortcut exists.
        if (AppPermissionUtil.checkNoShortcutPermionGuide(activity, label, showGuide, app, app.obtainAppId(), null,
                force) == 1) {
            return 1;
        }
        if (!force && hasShortcut(activity, label)) {
            return 0;
        }
        Intent intent = new Intent(Intent.ACTION_MAIN);
        // The shortcut opens the stream-app activity by class name. The two extras tell it that it
        // started from a shortcut and which app to start.
        intent.setClassName(activity.getPackageName(), "io.dcloud.appstream.OpenStreamAppActivity");
        intent.putExtra("from_short_cut_start", true);
        intent.putExtra("short_cut_appid", app.obtainAppId());
        // The app id is the shortcut id, so there is one id per app.
        ShortcutInfo.Builder builder = new ShortcutInfo.Builder(activity, app.obtainAppId())
                .setShortLabel(label).setIntent(intent);
        // An unreadable or missing file gives null, and the shortcut is then built without an
        // icon.
        Bitmap icon = BitmapFactory.decodeFile(iconPath);
        if (icon != null) {
            builder.setIcon(Icon.createWithBitmap(icon));
        }
        // This is only a request that the launcher may confirm with the user; 0 is returned
        // without waiting for it.
        activity.getSystemService(ShortcutManager.class).requestPinShortcut(builder.build(), null);
        return 0;
    }
}
