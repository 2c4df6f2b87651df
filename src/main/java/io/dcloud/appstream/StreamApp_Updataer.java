package io.dcloud.appstream;

import android.content.Context;

import io.dcloud.common.adapter.util.PlatformUtil;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Reads the service's update list ([{"appid":..,"version":..}]) and flags the installed apps whose version
 * differs, so that their next start downloads the update first.
 */
public class StreamApp_Updataer {
    public void parseUpdateData(String data, Context context) {
        try {
            JSONArray apps = new JSONArray(data);
            for (int i = 0; i < apps.length(); i++) {
                String appid = apps.getJSONObject(i).optString("appid");
                // Needs a StreamAppManager to have been constructed first; before that,
                // getInstance returns null.
                StreamAppInfo info = StreamAppManager.getInstance().getAppInfoByAppid(appid);
                // Only apps the manager knows are flagged. Any different version sets the flag,
                // older or newer, and a missing version compares as an empty string.
                if (info != null && !apps.getJSONObject(i).optString("version").equals(info.version)) {
                    PlatformUtil.setBundleData("pdr", appid + "_smart_update_need_update", "1");
                }
            }
        } catch (JSONException e) {
            // A malformed entry stops the loop there, and flags already set stay.
            e.printStackTrace();
        }
    }
}
