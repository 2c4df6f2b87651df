package io.dcloud.appstream.pages;

import io.dcloud.common.util.BaseInfo;
import io.dcloud.streamdownload.utils.AppidUtils;

import java.io.File;
import java.io.FileInputStream;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Tells whether an app on the device still lacks pages that its description (appstream.json) lists.
 */
public class PageDownloadChecker {
    private static final PageDownloadChecker sInstance = new PageDownloadChecker();

    public static PageDownloadChecker getInstance() {
        return sInstance;
    }

    public boolean shouldDownloadPages(String appid) {
        try {
            File desc = new File(BaseInfo.sCacheFsAppsPath + appid + "/appstream.json");
            if (!desc.isFile()) {
                desc = new File(BaseInfo.sBaseFsAppsPath + appid + "/appstream.json");
            }
            FileInputStream in = new FileInputStream(desc);
            byte[] data = new byte[(int) desc.length()];
            in.read(data);
            in.close();
            JSONArray pages = new JSONObject(new String(data, "UTF-8")).optJSONArray("pages");
            String www = AppidUtils.getWWWFilePathByAppid(appid) + "/";
            for (int i = 0; pages != null && i < pages.length(); i++) {
                JSONArray files = pages.getJSONObject(i).optJSONArray("files");
                for (int j = 0; files != null && j < files.length(); j++) {
                    if (!new File(www + files.getString(j)).exists()) {
                        return true;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }
}
