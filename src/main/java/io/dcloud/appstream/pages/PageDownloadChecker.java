/*
 * Reads the pages array of the app's appstream.json and checks each listed file against the app's
 * www folder, answering true at the first file that is missing. A missing pages or files array
 * means nothing to fetch, and any read or parse error answers false.
 */
package io.dcloud.appstream.pages;

import io.dcloud.streamdownload.utils.AppStreamUtils;
import io.dcloud.streamdownload.utils.AppidUtils;

import java.io.File;

import org.json.JSONArray;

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
            JSONArray pages = AppStreamUtils.readJson(AppStreamUtils.getAppStreamJsonFilePath(appid)).optJSONArray("pages");
            String www = AppidUtils.getWWWFilePathByAppid(appid) + "/";
            for (int i = 0; pages != null && i < pages.length(); i++) {
                JSONArray files = pages.getJSONObject(i).optJSONArray("files");
                for (int j = 0; files != null && j < files.length(); j++) {
                    // Entries are relative to www, so an entry js/a.js checks www/js/a.js.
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
