package io.dcloud.common.adapter.util;

import android.content.Context;

import io.dcloud.common.util.BaseInfo;

import java.io.File;

public class DeviceInfo {
    public static String sPackageName;
    public static String sBaseFsRootPath;

    /**
     * Downloads land under the external files folder, apps run from the private files folder. Without external
     * storage the downloads get a private folder of their own, apart from where apps run.
     */
    public static void initPath(Context context) {
        // Set here too, so the settings lookups work even when initAndroidResources has not run.
        AndroidResources.sContext = context.getApplicationContext();
        sPackageName = context.getPackageName();
        File root = context.getExternalFilesDir(null);
        if (root == null) {
            root = context.getDir("external", Context.MODE_PRIVATE);
        }
        // Every path keeps a trailing "/" because callers append names directly, e.g.
        // sBaseFsRootPath + "log.txt".
        sBaseFsRootPath = root.getAbsolutePath() + "/";
        BaseInfo.sBaseFsAppsPath = sBaseFsRootPath + "apps/";
        BaseInfo.sCacheFsAppsPath = context.getFilesDir().getAbsolutePath() + "/apps/";
        // The folders are created now so that later files can be written without checks.
        new File(BaseInfo.sBaseFsAppsPath).mkdirs();
        new File(BaseInfo.sCacheFsAppsPath).mkdirs();
    }
}
