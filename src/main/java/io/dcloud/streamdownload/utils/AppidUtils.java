package io.dcloud.streamdownload.utils;

import io.dcloud.common.util.BaseInfo;

import java.io.File;

public class AppidUtils {
	/** the app's www folder (no trailing "/"): the cache copy when there is one, else the downloaded one */
	public static String getWWWFilePathByAppid(String appid) {
		String cache = BaseInfo.sCacheFsAppsPath + appid + "/www";
		// The cache wins as soon as its www exists, even if the download folder has a newer one.
		return new File(cache).exists() ? cache : BaseInfo.sBaseFsAppsPath + appid + "/www";
	}

	/** a file of the app, path relative to its www folder */
	public static String getFilePath(String path, String appid) {
		// For example, a/b.html for H5A1 gives <cache>/H5A1/www/a/b.html once the app is in the
		// cache.
		return getWWWFilePathByAppid(appid) + "/" + path;
	}
}
