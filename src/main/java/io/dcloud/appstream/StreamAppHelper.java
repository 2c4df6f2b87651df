/*
 * Static helpers for launching stream apps: resolveAppIdFromIntent takes the app id from the
 * segment after the first "s/" in an intent's data string. It then passes the query through a
 * fixed chain of extract and handle methods, each moving one double-underscore parameter into an
 * intent extra and returning the query without it, before the intent data is rewritten.
 * moveAppToCache promotes a complete app from the base apps directory into the cache directory.
 * initGeolocationSetting decides, at most once per 24 hours, whether to ask a server if
 * geolocation script should be injected; GeolocationTask posts device details and stores the
 * answer in BaseInfo, shared preferences and a broadcast.
 */
package io.dcloud.appstream;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import io.dcloud.common.adapter.io.DHFile;
import io.dcloud.common.adapter.io.UnicodeInputStream;
import io.dcloud.common.adapter.util.Logger;
import io.dcloud.common.adapter.util.MobilePhoneModel;
import io.dcloud.common.constant.StringConst;
import io.dcloud.common.util.BaseInfo;
import io.dcloud.common.util.BuildProperties;
import io.dcloud.common.util.IOUtil;
import io.dcloud.common.util.NetTool;
import io.dcloud.common.util.PdrUtil;
import io.dcloud.common.util.ThreadPool;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Has no fields; the shared state its methods touch lives in BaseInfo, the app directories, the
 * html5Geo preferences and the Intent passed in.
 */
public class StreamAppHelper {

    /**
     * Converts density-independent pixels to pixels for the activity's default display, truncating
     * toward zero: 10 dip at density 1.5 gives 15, and 3 dip at density 1.5 gives 4.5, so it
     * returns 4.
     */
    public static int dipToPx(Activity activity,int dip) {
        DisplayMetrics dm = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        return (int) (dip * dm.density);
    }

    /**
     * Returns true when the app's www directory is usable from the cache path. If the cache www
     * directory already exists, the result depends only on a non-empty manifest.json there, and
     * nothing is copied even when it is empty. Otherwise the app is promoted from the base path
     * only when its manifest is non-empty and flag_complete.flag exists, so a half-downloaded app
     * stays in place and false is returned.
     */
    public static boolean moveAppToCache(final String appId) {
        boolean ret = false;
        try {
            String sCacheAppsPath = BaseInfo.sCacheFsAppsPath + appId + "/www/";
            File fileCache = new File(sCacheAppsPath);
            if (fileCache.exists()) {
                File manifest = new File(sCacheAppsPath + "/manifest.json");
                if (manifest.exists() && manifest.length() > 0) {
                    ret = true;
                }
            } else {
                final String basePath = BaseInfo.sBaseFsAppsPath;
                File baseManifest = new File(basePath + appId + "/www/manifest.json");
                File baseCompleteFlag = new File(basePath + appId + "/flag_complete.flag");
                if (baseManifest.exists() && baseManifest.length() > 0
                      && baseCompleteFlag.exists()) {

                    //copy
                    DHFile.copyFile(basePath + appId + "/www/",
                          BaseInfo.sCacheFsAppsPath + appId + "/www/", false, true);
                    DHFile.copyFile(basePath + appId + "/flag_complete.flag",
                          BaseInfo.sCacheFsAppsPath + appId + "/flag_complete.flag", false, true);
                    DHFile.copyFile(basePath + appId + "/appstream.json",
                          BaseInfo.sCacheFsAppsPath + appId + "/appstream.json", false, true);
                    ret = true;

                    //delete
                    Thread thread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                DHFile.deleteFile(basePath + appId + "/www/");
                                DHFile.deleteFile(basePath + appId + "/flag_complete.flag");
                                DHFile.deleteFile(basePath + appId + "/appstream.json");
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                    // The three copies above run synchronously, so the cache holds them before
                    // true is returned; the base copies are deleted on a separate thread, and a
                    // failed delete is only printed, leaving the base copy behind.
                    thread.start();
                }
            }
        } catch (Exception e) {
            // Any exception thrown before ret is set yields false.
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Width in pixels of the activity's default display, rendered as a decimal string such as
     * "1080".
     */
    public static String getScreenWidth(Activity activity) {
        DisplayMetrics dm = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        return String.valueOf(dm.widthPixels);
    }

    /**
     * Logs under the StreamApp_TimerLine tag with a whole-second Unix timestamp; integer division
     * drops the milliseconds.
     */
    public static void logTimestamp(String message) {
        Logger.d("StreamApp_TimerLine", message + " TMSTP: " + System.currentTimeMillis() / 1000);
    }

    /**
     * Resolves the application label from the manifest through the package manager and returns its
     * text.
     */
    public static String getAppName(Activity activity) {
        PackageManager packageManager = activity.getPackageManager();
        ApplicationInfo applicationInfo = activity.getApplicationInfo();
        return applicationInfo.loadLabel(packageManager).toString();
    }

    /**
     * Returns null for null input, and an empty string when either the UTF-8 encoding or the
     * stream read fails. The text is encoded to UTF-8 bytes, read back through UnicodeInputStream,
     * and rebuilt with new String(bytes), which uses the platform default charset.
     */
    public static String stripBom(String source) {
        if (source == null) {
            return null;
        }

        String result = "";
        ByteArrayInputStream in = null;
        try {
            in = new ByteArrayInputStream(source.getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        if (in != null) {
            try {
                UnicodeInputStream reader = new UnicodeInputStream(in, Charset.defaultCharset().name());
                result = new String(IOUtil.getBytes(reader));
            } catch (IOException e) {
                e.printStackTrace();
                // A read failure is logged under a parseConfig label and leaves result empty.
                Logger.e("parseConfig error=" + e.getMessage());
            }
        }

        return result;
    }

    public static String parseAppId(String url) {

        int qIndex = url.indexOf("?");
        String sArgs = "s/";
        int sIndex = url.indexOf(sArgs);
        String appid = "";

        if (qIndex > 0) {
            appid = url.substring(sIndex + sArgs.length(), qIndex);
        } else {
            appid = url.substring(sIndex + sArgs.length());
        }

        int lastSlashIdx = appid.indexOf("/");
        if (lastSlashIdx > 0) {
            appid = appid.substring(0, lastSlashIdx);
        }

        return appid;
    }

    // 去掉查询串中的__am=t，并在intent中记录__am=true
    public static String handleAmFlag(Intent intent, String dataString) {
        // Removes only the first "__am=t" and keeps its neighbouring ampersands, so
        // "a=1&__am=t&b=2" becomes "a=1&&b=2" and the intent gets the boolean extra __am=true. Any
        // exception, including one from a null dataString, is printed, and the input is returned
        // unchanged.
        try {
            String arg = "__am=t";
            if (dataString.contains(arg)) {
                int amIdx = dataString.indexOf(arg);
                dataString = dataString.substring(0, amIdx) + dataString.substring(amIdx + arg.length());

                intent.putExtra("__am", true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return dataString;
    }

    /**
     * Moves the raw, still URL-encoded value of __appname into the __name__ extra. The value runs
     * to the next "&" or to the end. The key, the value and one trailing "&" are then removed with
     * replace, which removes every identical occurrence. Example: "__appname=Foo&x=1" gives
     * __name__ "Foo" and returns "x=1"; "x=1&__appname=Foo" returns "x=1&".
     */
    public static String extractAppName(Intent intent, String dataString) {
        try {
            String arg = "__appname=";
            if (dataString.contains(arg)) {
                int startidx = dataString.indexOf(arg) + arg.length();
                int ampIdx = dataString.indexOf("&", startidx);
                int endidx = ampIdx;
                if (endidx == -1 || endidx < startidx) {
                    endidx = dataString.length();
                }

                try {
                    String appName = dataString.substring(startidx, endidx);
                    intent.putExtra("__name__", appName);
                    dataString = dataString.replace(arg + appName + ((ampIdx == -1) ? "" : "&"), "");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return dataString;
    }

    /**
     * Checks the __sc values in a fixed order (none, force, auto, query, tipOnce) and handles only
     * the first one found. That substring is removed once, keeping its ampersands as in
     * handleAmFlag, and its value is stored as the __sc string extra. With no match, the string
     * comes back as is and no extra is set.
     */
    public static String extractScFlag(Intent intent, String dataString) {
        try {
            String arg = "__sc=none";
            if (dataString.contains(arg)) {
                int keyIdx = dataString.indexOf(arg);
                dataString = dataString.substring(0, keyIdx) + dataString.substring(keyIdx + arg.length());

                intent.putExtra("__sc", "none");

            } else {
                arg = "__sc=force";
                if (dataString.contains(arg)) {
                    int keyIdx = dataString.indexOf(arg);
                    dataString = dataString.substring(0, keyIdx) + dataString.substring(keyIdx + arg.length());

                    intent.putExtra("__sc", "force");
                } else {
                    arg = "__sc=auto";
                    if (dataString.contains(arg)) {
                        int keyIdx = dataString.indexOf(arg);
                        dataString = dataString.substring(0, keyIdx) + dataString.substring(keyIdx + arg.length());

                        intent.putExtra("__sc", "auto");
                    } else {
                        arg = "__sc=query";
                        if (dataString.contains(arg)) {
                            int keyIdx = dataString.indexOf(arg);
                            dataString = dataString.substring(0, keyIdx) + dataString.substring(keyIdx + arg.length());

                            intent.putExtra("__sc", "query");
                        } else {
                            arg = "__sc=tipOnce";
                            if (dataString.contains(arg)) {
                                int keyIdx = dataString.indexOf(arg);
                                dataString = dataString.substring(0, keyIdx) + dataString.substring(keyIdx + arg.length());

                                intent.putExtra("__sc", "tipOnce");
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return dataString;
    }

    /**
     * Same pattern as extractScFlag, here for __scq with the values none, query and queryOnce
     * stored in the __scq extra.
     */
    public static String extractScqFlag(Intent intent, String dataString) {
        try {
            String arg = "__scq=none";
            if (dataString.contains(arg)) {
                int keyIdx = dataString.indexOf(arg);
                dataString = dataString.substring(0, keyIdx) + dataString.substring(keyIdx + arg.length());

                intent.putExtra("__scq", "none");
            } else {
                arg = "__scq=query";
                // "__scq=query" is a prefix of "__scq=queryOnce", so this branch runs only when no
                // queryOnce is present; otherwise "__scq=queryOnce" would be stored as query and
                // leave "Once" in the string.
                if (dataString.contains(arg) && !dataString.contains(arg + "Once")) {
                    int keyIdx = dataString.indexOf(arg);
                    dataString = dataString.substring(0, keyIdx) + dataString.substring(keyIdx + arg.length());
                    intent.putExtra("__scq", "query");
                } else {
                    arg = "__scq=queryOnce";
                    if (dataString.contains(arg)) {
                        int keyIdx = dataString.indexOf(arg);
                        dataString = dataString.substring(0, keyIdx) + dataString.substring(keyIdx + arg.length());
                        intent.putExtra("__scq", "queryOnce");
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return dataString;
    }

    /**
     * Stores the URL-decoded __direct_page value in the direct_page extra and removes it the way
     * extractAppName does. For an appid that BaseInfo.isWap2AppAppid accepts, __start_first_web__
     * is also set. The contains check sits outside any try, so a null dataString throws to the
     * caller.
     */
    public static String extractDirectPage(Intent intent, String dataString, String appid) {
        String arg = "__direct_page=";
        if (dataString.contains(arg)) {
            int startidx = dataString.indexOf(arg) + arg.length();
            int ampIdx = dataString.indexOf("&", startidx);
            int endidx = ampIdx;
            if (endidx == -1 || endidx < startidx) {
                endidx = dataString.length();
            }

            try {
                String directPage = dataString.substring(startidx, endidx);
                // If decoding fails, for example on a malformed percent escape, the exception is
                // caught before any extra is stored, and the string is returned unchanged.
                intent.putExtra("direct_page", URLDecoder.decode(directPage, "UTF-8"));
                if (BaseInfo.isWap2AppAppid(appid)) {
                    intent.putExtra("__start_first_web__", true);
                }
                dataString = dataString.replace(arg + directPage + ((ampIdx == -1) ? "" : "&"), "");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return dataString;
    }

    /**
     * Stores the URL-decoded __adurl value as __first_web_url__ and sets __start_first_web__, both
     * only when the key is present and decoding succeeds; bounds and removal follow
     * extractAppName.
     */
    public static String extractAdUrl(Intent intent, String dataString) {
        String arg = "__adurl=";
        if (dataString.contains(arg)) {
            int startidx = dataString.indexOf(arg) + arg.length();
            int ampIdx = dataString.indexOf("&", startidx);
            int endidx = ampIdx;
            if (endidx == -1 || endidx < startidx) {
                endidx = dataString.length();
            }

            try {
                String adUrl = dataString.substring(startidx, endidx);
                intent.putExtra("__first_web_url__", URLDecoder.decode(adUrl, "UTF-8"));
                intent.putExtra("__start_first_web__", true);
                dataString = dataString.replace(arg + adUrl + ((ampIdx == -1) ? "" : "&"), "");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return dataString;
    }

    /**
     * Stores the URL-decoded __launch_path value as __launch_path__, with the same bounds, removal
     * and failure handling as extractAdUrl.
     */
    public static String extractLaunchPath(Intent intent, String dataString) {
        String arg = "__launch_path=";
        if (dataString.contains(arg)) {
            int startidx = dataString.indexOf(arg) + arg.length();
            int ampIdx = dataString.indexOf("&", startidx);
            int endidx = ampIdx;
            if (endidx == -1 || endidx < startidx) {
                endidx = dataString.length();
            }

            try {
                String launchPath = dataString.substring(startidx, endidx);
                intent.putExtra("__launch_path__", URLDecoder.decode(launchPath, "UTF-8"));
                dataString = dataString.replace(arg + launchPath + ((ampIdx == -1) ? "" : "&"), "");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return dataString;
    }

    /**
     * Parses the app id like getAppIdFromIntent, then strips the private parameters from the query
     * into extras and rewrites the intent data. Returns null and leaves the intent untouched when
     * the data has no "s/"; a null data string throws.
     */
    public static String resolveAppIdFromIntent(Intent intent) {
        String dataString = intent.getDataString();
        int qIndex = dataString.indexOf("?");
        String sArgs = "s/";
        int sIndex = dataString.indexOf(sArgs);
        String appid = null;

        if (sIndex >= 0) {
            String queryString = "";
            if (qIndex > 0) {
                queryString = dataString.substring(qIndex + 1);
                // The substring passed to parseAppId starts with "s/", so its own search finds
                // index 0 and only the id segment remains.
                appid = StreamAppHelper.parseAppId(dataString.substring(sIndex, qIndex));
            } else {
                // Without a query, the id is everything after "s/" up to the next "/", and
                // queryString stays empty.
                appid = dataString.substring(sIndex + sArgs.length());
                int lastSlashIdx = appid.indexOf("/");
                if (lastSlashIdx > 0) {
                    appid = appid.substring(0, lastSlashIdx);
                }
            }



            // Each step takes and returns the remaining query. extractDirectPage runs after the id
            // is parsed because it needs appid.
            queryString = handleAmFlag(intent, queryString);
            queryString = extractScFlag(intent, queryString);
            queryString = extractScqFlag(intent, queryString);
            queryString = extractAdUrl(intent, queryString);
            queryString = extractDirectPage(intent, queryString, appid);
            queryString = extractLaunchPath(intent, queryString);
            queryString = extractAppName(intent, queryString);

            String newIntentDataString = dataString.substring(0, sIndex) + queryString;
            intent.setData(Uri.parse(newIntentDataString));
            // The integer 6 is stored only when an "s/" segment was found.
            intent.putExtra("__start_from__", 6);
        }
        return appid;
    }

    /**
     * Reads the app id with the same rules as resolveAppIdFromIntent but changes nothing on the
     * intent; returns null when there is no "s/".
     */
    public static String getAppIdFromIntent(Intent intent) {
        String dataString = intent.getDataString();
        int qIndex = dataString.indexOf("?");
        String sArgs = "s/";
        int sIndex = dataString.indexOf(sArgs);
        String appid = null;

        if (sIndex >= 0) {
            if (qIndex > 0) {
                appid = StreamAppHelper.parseAppId(dataString.substring(sIndex, qIndex));
            } else {
                appid = dataString.substring(sIndex + sArgs.length());
                int lastSlashIdx = appid.indexOf("/");
                if (lastSlashIdx > 0) {
                    appid = appid.substring(0, lastSlashIdx);
                }
            }
        }
        return appid;
    }

    /**
     * Sets BaseInfo.injectionGeolocationJS from the device check and lets a stored server answer
     * override it. It then starts a GeolocationTask unless the last request time is under 24 hours
     * old.
     */
    public static void initGeolocationSetting(Context ctx) {

        Context context = ctx.getApplicationContext();
        boolean isSupportGeolocation = MobilePhoneModel.checkDeviceHtml5Geo();
        // By default, the script is injected when the device check reports no HTML5 geolocation
        // support.
        BaseInfo.injectionGeolocationJS = !isSupportGeolocation;
        SharedPreferences sp = context.getSharedPreferences("html5Geo", Context.MODE_PRIVATE);
        if (sp.contains("injectionGeolocationJS")) {
            BaseInfo.injectionGeolocationJS = sp.getBoolean("injectionGeolocationJS", false);
        }
        // A missing time reads as 0, the first-run case, which stores the current time and sends a
        // request.
        long lastRequestTime = sp.getLong("html5GeoRequestTime", 0);
        boolean skipRequestInfo = false;
        if (0 == lastRequestTime) {
            // apply exists from API 9, Gingerbread, so older versions fall back to the synchronous
            // commit.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
                sp.edit().putLong("html5GeoRequestTime", System.currentTimeMillis()).apply();
            } else {
                sp.edit().putLong("html5GeoRequestTime", System.currentTimeMillis()).commit();
            }
            skipRequestInfo = false;
        } else {
            long dtime = (System.currentTimeMillis() - lastRequestTime);
            // 86400000 ms is 24 hours, so a request sent at 10:00 blocks new requests until 10:00
            // the next day. The time is stored before the task runs, so a failed request also
            // waits a full day.
            if (dtime < 86400000L) {
                skipRequestInfo = true;
            } else {
                sp.edit().putLong("html5GeoRequestTime", System.currentTimeMillis()).apply();
            }
        }
        if (!skipRequestInfo) {
            ThreadPool.self().addThreadTask(new GeolocationTask(context));
        }
    }

    /**
     * Runnable queued on ThreadPool that reports device details to the server and applies its
     * injectionGeolocationJS answer. It keeps only the application context, so a queued task does
     * not hold on to an activity.
     */
    static class GeolocationTask implements Runnable {
        private Context context = null;

        public GeolocationTask(Context ctx) {
            this.context = ctx.getApplicationContext();
        }

        @Override
        public void run() {
            HashMap<String, String> header = new HashMap<String, String>();
            header.put("Content-Type", "application/x-www-form-urlencoded;charset=utf-8");
            // The form body carries vendor, model, SDK level, release name, ROM version and, when
            // available, build properties. Only the substituted manufacturer is URL-encoded; the
            // other values are appended as they are.
            StringBuffer sb = new StringBuffer();
            String vendor = Build.BRAND;
            // When the brand equals MobilePhoneModel.GOOGLE, the manufacturer is sent as the
            // vendor instead.
            if (vendor.equals(MobilePhoneModel.GOOGLE)) {
                vendor = PdrUtil.encodeURL(Build.MANUFACTURER);
            }
            sb.append("vd=" + vendor + "&");
            sb.append("md=" + Build.MODEL + "&");
            sb.append("os=" + Build.VERSION.SDK_INT + "&");
            sb.append("osN=" + Build.VERSION.RELEASE + "&");
            sb.append("romv=" + MobilePhoneModel.getDeviceRomVersionName());
            try {
                // A failure reading build properties is printed, and the request goes out without
                // that field.
                String buildProperties = BuildProperties.getInstance().getBuildPropertiesLimit(context);
                if (!TextUtils.isEmpty(buildProperties)) {
                    sb.append("&buildProperties=" + buildProperties);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
            if (!TextUtils.isEmpty(sb)) {
                String urlServer = StringConst.STREAMAPP_KEY_BASESERVICEURL() + "device/location";

                byte[] data = NetTool.httpPost(urlServer, sb.toString(), header);
                // A null or empty response leaves every setting as it was.
                if (data != null && data.length > 0) {
                    try {
                        JSONObject jsDevice = new JSONObject(new String(data));
                        // optBoolean yields false when the key is missing, so a reply without it
                        // turns injection off.
                        final boolean injectionGeolocationJS = jsDevice.optBoolean("injectionGeolocationJS");
                        BaseInfo.injectionGeolocationJS = injectionGeolocationJS;
                        //发送广播给本应用

                        Intent intent = new Intent();
                        // The answer is applied in memory, broadcast to receivers in this package
                        // only with FLAG 3001, and then saved, so the next initGeolocationSetting
                        // reads it back as an override.
                        intent.setAction("SERVER_SEND_BROAD_CAST");
                        intent.setPackage(context.getPackageName());
                        intent.putExtra("FLAG", 3001);
                        intent.putExtra("injectionGeolocationJS", BaseInfo.injectionGeolocationJS);
                        context.sendBroadcast(intent);

                        SharedPreferences sp = context.getSharedPreferences("html5Geo", Context.MODE_PRIVATE);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
                            sp.edit().putBoolean("injectionGeolocationJS", injectionGeolocationJS).apply();
                        } else {
                            sp.edit().putBoolean("injectionGeolocationJS", injectionGeolocationJS).commit();
                        }
                    } catch (JSONException e) {
                        // Unparsable JSON throws before anything is changed, sent or saved.
                        e.printStackTrace();
                    }
                }
            }

        }
    }
}
