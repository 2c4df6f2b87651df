/*
 * Keeps a map from appid to StreamAppInfo, filled by scanning app folders for www/manifest.json.
 * It starts apps by sending an intent for MultiProcessBaseActivity built from the current
 * activity's extras. The most recently constructed instance is the one getInstance returns, and
 * setCurrentContext swaps the activity used to start apps and show splashes. The registered
 * callback hears of each rescan, each start of a known app, and each splash for an app that is
 * still downloading.
 */
package io.dcloud.appstream;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.nostra13.dcloudimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import io.dcloud.common.adapter.io.DHFile;
import io.dcloud.common.adapter.util.DeviceInfo;
import io.dcloud.common.constant.DataInterface;
import io.dcloud.common.util.BaseInfo;
import io.dcloud.feature.internal.splash.SplashViewDBackground;
import io.dcloud.multiprocess.activity.MultiProcessBaseActivity;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Knows the stream apps on the device and starts them in the web app activity.
 */
public class StreamAppManager {
    /**
     * Set by every constructor call, so it is null until the first manager is built.
     */
    private static StreamAppManager sInstance = null;
    public static String sCurrentAppId = null;
    /** Appids opened by a link while the launcher was already running. */
    public static ArrayList<String> sSpecialAppRecords = new ArrayList<String>();

    private Activity mActivity;
    private StreamAppManagerCallBack mCallBack;
    private HashMap<String, StreamAppInfo> mApps = new HashMap<String, StreamAppInfo>();

    public interface StreamAppManagerCallBack {
        void onNotInstalledAppStart(String appid);

        void onInstalledAppStart(StreamAppInfo appinfo);

        void installedFresh(JSONArray array);
    }

    public StreamAppManager(Activity activity, String rootPath, boolean isStreamApp) {
        mActivity = activity;
        sInstance = this;
        // No callback can be registered yet, so this first scan notifies no one.
        checkSDStreamapps(DeviceInfo.sBaseFsRootPath + rootPath);
    }

    public static StreamAppManager getInstance() {
        return sInstance;
    }

    public void setCurrentContext(Activity activity) {
        mActivity = activity;
    }

    public void registerStreamAppManagerCallBack(StreamAppManagerCallBack callBack) {
        mCallBack = callBack;
    }

    /**
     * The appid is added only once, and a duplicate call leaves the list unchanged.
     */
    public static void recordSpecialApp(List<String> records, String appid) {
        if (!records.contains(appid)) {
            records.add(appid);
        }
    }

    public static void removeAllRecordSpecialApp() {
        sSpecialAppRecords.clear();
    }

    public StreamAppInfo getAppAllByAppid(String appid) {
        return mApps.get(appid);
    }

    public StreamAppInfo getAppInfoByAppid(String appid) {
        return getAppAllByAppid(appid);
    }

    /**
     * Registers every app whose www/manifest.json is in dir or in the cache; apps in the cache get status 3.
     */
    public void checkSDStreamapps(String dir) {
        JSONArray installed = new JSONArray();
        // The given folder is scanned before the cache, so an app found in both ends with status 3
        // and with the name and version from the cache's manifest.
        for (String root : new String[]{dir, BaseInfo.sCacheFsAppsPath}) {
            File[] folders = new File(root).listFiles();
            // listFiles returns null for a missing or unreadable folder, and the loop then does
            // nothing.
            for (int i = 0; folders != null && i < folders.length; i++) {
                File manifest = new File(folders[i], "www/manifest.json");
                if (!manifest.isFile()) {
                    continue;
                }
                try {
                    FileInputStream in = new FileInputStream(manifest);
                    byte[] data = new byte[(int) manifest.length()];
                    in.read(data);
                    in.close();
                    // Any byte-order mark is stripped before parsing so the JSON parser accepts
                    // the text.
                    JSONObject json = new JSONObject(StreamAppHelper.stripBom(new String(data, "UTF-8")));
                    // The appid comes from the folder name, not from the manifest.
                    String appid = folders[i].getName();
                    StreamAppInfo info = mApps.get(appid);
                    if (info == null) {
                        info = new StreamAppInfo();
                        mApps.put(appid, info);
                    }
                    info.appName = json.optString("name");
                    info.version = json.optString("version");
                    // The status is never lowered here: an app found only in dir keeps the status
                    // it had, which is 0 for a new entry.
                    if (root.equals(BaseInfo.sCacheFsAppsPath)) {
                        info.status = 3;
                    }
                    // An app present in both folders is put into the array twice.
                    installed.put(appid);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        if (mCallBack != null) {
            mCallBack.installedFresh(installed);
        }
    }

    public void startStreamApp(String appid, boolean isFirstStart) {
        start(appid, isFirstStart, null);
    }

    public void startStreamAppByID(String appid, boolean isFirstStart, boolean fromList) {
        start(appid, isFirstStart, null);
    }

    /**
     * Opens firstUrl in the web app activity at once, while the app itself still downloads.
     */
    public void startFirstWebappNoSplash(String appid, String firstUrl) {
        start(appid, true, firstUrl);
    }

    private void start(String appid, boolean isFirstStart, String firstUrl) {
        Intent intent = new Intent(mActivity, MultiProcessBaseActivity.class);
        // The launcher's extras are copied first, so the appid, first-start flag and geolocation
        // values written after them replace any extras with the same keys.
        intent.putExtras(mActivity.getIntent());
        intent.putExtra("appid", appid);
        intent.putExtra("__app_is_first_start__", isFirstStart);
        intent.putExtra("injectionGeolocationJS", BaseInfo.injectionGeolocationJS);
        // Without firstUrl the web activity loads the app's launch page, and with it, that url
        // comes first.
        if (firstUrl != null) {
            intent.putExtra("__first_web_url__", firstUrl);
        }
        mActivity.startActivity(intent);
        // Only apps already registered by a scan reach onInstalledAppStart.
        if (mCallBack != null && mApps.containsKey(appid)) {
            mCallBack.onInstalledAppStart(mApps.get(appid));
        }
    }

    /**
     * Shows the splash (icon and name of the app) over the launcher while the app downloads.
     */
    public void startStreamappSplash(String appid, Integer x, Integer y, boolean hasAppList) {
        // A name passed in the launcher's intent wins, the scanned manifest name is the fallback,
        // and an unknown app keeps a null or empty name.
        String name = mActivity.getIntent().getStringExtra("__name__");
        if (TextUtils.isEmpty(name) && mApps.containsKey(appid)) {
            name = mApps.get(appid).appName;
        }
        final SplashViewDBackground splash = new SplashViewDBackground(mActivity, null, name, true);
        // The splash is added on top of the existing content and fills it.
        mActivity.addContentView(splash, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        String iconUrl = DataInterface.getIconImageUrl(appid, StreamAppHelper.getScreenWidth(mActivity));
        // The icon loads asynchronously, and the bitmap is set on the splash only when loading
        // completes.
        ImageLoader.getInstance().loadImage(iconUrl, new SimpleImageLoadingListener() {
            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                splash.setImageBitmap(loadedImage);
            }
        });
        if (mCallBack != null) {
            mCallBack.onNotInstalledAppStart(appid);
        }
    }

    /**
     * Moves the app's cache folder aside (to be deleted) and returns where it now is.
     */
    public String renameInstalledApplication(String appid) {
        File dir = new File(BaseInfo.sCacheFsAppsPath + appid);
        // The folder goes two levels up from the app folder, with a name that ends in the current
        // milliseconds so repeated moves do not collide; for appid A at time 1000 it becomes
        // removed_A_1000.
        File aside = new File(dir.getParentFile().getParentFile(), "removed_" + appid + "_" + System.currentTimeMillis());
        dir.renameTo(aside);
        return aside.getAbsolutePath();
    }

    public boolean deleteInstalledAppID(String appid) {
        try {
            // Both the base copy and the cache copy are deleted, and an exception in either keeps
            // the entry in mApps and returns false.
            DHFile.deleteFile(BaseInfo.sBaseFsAppsPath + appid);
            DHFile.deleteFile(BaseInfo.sCacheFsAppsPath + appid);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        mApps.remove(appid);
        return true;
    }
}
