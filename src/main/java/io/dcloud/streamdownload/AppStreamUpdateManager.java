package io.dcloud.streamdownload;

import io.dcloud.common.adapter.io.DHFile;
import io.dcloud.common.util.BaseInfo;

import java.io.IOException;

/**
 * Puts a downloaded update (sBaseFsAppsPath/APPID/update/www/) in place of the app's www in the cache.
 */
public class AppStreamUpdateManager {
    /**
     * Order matters: the old www goes, the update is copied in, then the update folder goes. An
     * IOException stops at that step, so update/ stays until a copy succeeds.
     */
    public static void implementUpdate(String appid) {
        String www = BaseInfo.sCacheFsAppsPath + appid + "/www/";
        String update = BaseInfo.sBaseFsAppsPath + appid + "/update/";
        try {
            DHFile.deleteFile(www);
            DHFile.copyFile(update + "www/", www, false, true);
            DHFile.deleteFile(update);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
