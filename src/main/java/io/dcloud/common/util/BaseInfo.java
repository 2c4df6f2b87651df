package io.dcloud.common.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import io.dcloud.common.adapter.util.AndroidResources;
import io.dcloud.common.adapter.util.DeviceInfo;
import io.dcloud.common.adapter.util.Logger;
import io.dcloud.common.adapter.util.PlatformUtil;
import io.dcloud.multiprocess.activity.MultiProcessBaseActivity;
import io.dcloud.streamdownload.utils.AppStreamUtils;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

import org.json.JSONException;

public class BaseInfo {
    /**
     * The same marker name is used both in each app's download folder and in the storage root.
     */
    private static final String TEST_FLAG = "__am_t.flag";

    /** Where apps run (private storage) and where downloads land (external files), set by DeviceInfo.initPath. */
    public static String sCacheFsAppsPath;
    public static String sBaseFsAppsPath;
    public static String sBaseVersion;
    /** appid -> "__am=t" for the apps running as test builds. */
    public static HashMap<String, String> sAppIsTests = new HashMap<String, String>();
    public static boolean injectionGeolocationJS = false;
    public static boolean ISDEBUG = false;

    /** A setting: the "pdr" bundle's value first, else the application meta-data of that name. */
    private static String setting(String key) {
        String value = PlatformUtil.getBundleData("pdr", key);
        // An empty bundle value also falls back to the meta-data.
        return TextUtils.isEmpty(value) ? AndroidResources.getMetaValue(key) : value;
    }

    public static boolean useStreamAppStatistic(Context context) {
        // Only the exact lowercase "true" turns these flags on.
        return "true".equals(setting("streamapp_statistic"));
    }

    public static boolean isStreamApp(Context context) {
        return "true".equals(setting("StreamApp"));
    }

    public static boolean isStreamAppFrameworkVoice(Context context) {
        return "true".equals(setting("StreamAppFrameworkVoice"));
    }

    public static boolean isForQihooHelper(Context context) {
        // Only an exact match of the channel setting counts.
        return "qihoo".equals(setting("channel"));
    }

    /** The app was installed as a test build: its marker file is in its download folder. */
    public static boolean checkAppIsTest(String appid) {
        // The paths end with "/", e.g. appid A1 gives "<apps path>A1/__am_t.flag".
        return new File(sBaseFsAppsPath + appid + "/" + TEST_FLAG).exists();
    }

    public static void createAppTestFile(String appid) {
        File flag = new File(sBaseFsAppsPath + appid + "/" + TEST_FLAG);
        // The parent folder is created so that a new app folder works. An existing marker is kept
        // as it is.
        flag.getParentFile().mkdirs();
        try {
            flag.createNewFile();
        } catch (IOException e) {
            Logger.e("BaseInfo", "createAppTestFile " + e);
        }
    }

    /** The device-wide marker: every app opens as a test build. */
    public static boolean checkTestOpenFile() {
        // The marker sits in the storage root, not in an app folder.
        return new File(DeviceInfo.sBaseFsRootPath + TEST_FLAG).exists();
    }

    /** The app's description (appstream.json, in the cache or the download folder) says "type":"wap2app". */
    public static boolean isWap2AppAppid(String appid) {
        try {
            return "wap2app".equals(AppStreamUtils.readJson(AppStreamUtils.getAppStreamJsonFilePath(appid)).optString("type"));
        } catch (IOException | JSONException e) {
            // A missing file, an unreadable file or bad JSON all count as not wap2app.
            return false;
        }
    }

    public static String getLaunchType(Intent intent) {
        // A missing extra gives "0".
        return String.valueOf(intent.getIntExtra("__start_from__", 0));
    }

    public static void parseControl(String control, String appid) {
        Context context = AndroidResources.sContext;
        try {
            // Refreshed on every call; "" when the package cannot be found.
            sBaseVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            sBaseVersion = "";
        }
        // Re-read on every call, so a changed setting applies at the next call.
        ISDEBUG = "true".equals(setting("debug"));
    }

    /** The activity class that runs web apps. */
    public static String getRunningActivity(Context context) {
        // Always the same class, whatever the context.
        return MultiProcessBaseActivity.class.getName();
    }
}
