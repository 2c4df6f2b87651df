package io.dcloud.common.constant;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import io.dcloud.common.util.BaseInfo;
import io.dcloud.common.util.PdrUtil;

public class DataInterface {

    /** Where the launch came from: the intent's "from" extra, "" if absent. */
    public static String getStreamappFrom(Intent intent) {
        String from = intent.getStringExtra("from");
        return from == null ? "" : from;
    }

    /** Query string (no "?") naming the app, the launch and this program and device; a test build adds "__am=t". */
    public static String getUrlBaseData(Context context, String appid, String launchType, String from) {
        // appid and from are url-encoded; launchType and the package name go in as they are.
        // Example: appid A1, launch type 0, empty from gives "appid=A1&lt=0&from=&pn=…".
        String data = "appid=" + PdrUtil.encodeURL(appid) + "&lt=" + launchType + "&from=" + PdrUtil.encodeURL(from)
                + "&pn=" + context.getPackageName() + "&v=" + BaseInfo.sBaseVersion + "&os=" + Build.VERSION.SDK_INT;
        String test = BaseInfo.sAppIsTests.get(appid);
        // For a test build this appends the stored "__am=t".
        return test == null ? data : data + "&" + test;
    }

    public static String getWGTUrl(Context context, String appid, String launchType, String from) {
        // The base url already ends with "/".
        return StringConst.STREAMAPP_KEY_BASESERVICEURL() + "apps/" + appid + "/package.zip?" + getUrlBaseData(context, appid, launchType, from);
    }

    public static String getIconImageUrl(String appid, String width) {
        return StringConst.STREAMAPP_KEY_BASESERVICEURL() + "apps/" + appid + "/icon.png?w=" + width;
    }
}
