/*
 * A connectivity check, plus a version comparison that decides whether an update exists.
 */
package io.dcloud.streamdownload.utils;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import io.dcloud.appstream.StreamAppManager;
import io.dcloud.common.util.BaseInfo;

public class NetworkUtils {
	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// No active network gives false, and so does a network that is present but not connected.
		return info != null && info.isConnected();
	}

	/**
	 * 1 when the description last fetched for the current app names a newer version than the installed one
	 * (version), else 0.
	 */
	public static int checkUpdate(Activity activity, String version) {
		try {
			// Reads the download-folder copy directly, not the one getAppStreamJsonFilePath
			// prefers. Any failure ends in 0, such as a missing file or key, or a non-numeric
			// part.
			String latest = AppStreamUtils.readJson(BaseInfo.sBaseFsAppsPath + StreamAppManager.sCurrentAppId + "/appstream.json").getString("version");
			return compareVersion(latest, version) > 0 ? 1 : 0;
		} catch (Exception e) {
			return 0;
		}
	}

	/**
	 * Compares the dot-separated parts as numbers, and a missing part counts as 0. For example,
	 * 1.10 against 1.9 gives 10 - 9 = 1, and 1.2 against 1.2.0 gives 0.
	 */
	private static int compareVersion(String a, String b) {
		String[] x = a.split("\\."), y = b.split("\\.");
		for (int i = 0; i < Math.max(x.length, y.length); i++) {
			int d = Integer.parseInt(i < x.length ? x[i] : "0") - Integer.parseInt(i < y.length ? y[i] : "0");
			if (d != 0) {
				return d;
			}
		}
		return 0;
	}
}
