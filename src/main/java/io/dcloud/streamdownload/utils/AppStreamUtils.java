/*
 * Helpers shared by the stream-download code: result broadcasts, removal of an app's data, the
 * paths of an app's files and JSON reading. An app has a download folder under sBaseFsAppsPath and
 * may have a running copy under sCacheFsAppsPath. Helpers that look at both check the cache first.
 */
package io.dcloud.streamdownload.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import io.dcloud.appstream.StreamAppMainActivity;
import io.dcloud.appstream.StreamAppManager;
import io.dcloud.common.adapter.io.DHFile;
import io.dcloud.common.util.BaseInfo;
import io.dcloud.common.util.IOUtil;
import io.dcloud.common.util.TestUtil;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class AppStreamUtils {
	/** appended to the package name: the action of the download service's result broadcasts */
	public static final String CONTRACT_BROADCAST_ACTION = ".streamdownload.downloadfinish";

	/**
	 * Status and type pass through unchanged. The task managers send status 1 for success and 2
	 * for failure, and type 0 for single files and 4 for packages.
	 */
	public static void sendDownloadFinishBroadcast(Context context, String url, String filePath, String appid, String flag, int type, int status) {
		context.sendBroadcast(newResult(context, url, filePath, appid, flag, type, status));
	}

	public static void sendDownloadFinishBroadcast(Context context, String url, String filePath, String appid, String flag, int type, int status, int code) {
		// Same broadcast, with an extra int named code.
		context.sendBroadcast(newResult(context, url, filePath, appid, flag, type, status).putExtra("code", code));
	}

	private static Intent newResult(Context context, String url, String filePath, String appid, String flag, int type, int status) {
		// For package p.q the action is p.q.streamdownload.downloadfinish; setPackage limits
		// delivery to receivers in this app.
		Intent intent = new Intent(context.getPackageName() + CONTRACT_BROADCAST_ACTION);
		intent.setPackage(context.getPackageName());
		intent.putExtra("flag", flag);
		intent.putExtra("status", status);
		intent.putExtra("type", type);
		intent.putExtra("appid", appid);
		intent.putExtra("url", url);
		intent.putExtra("filepath", filePath);
		return intent;
	}

	/** deletes a renamed-aside app folder in the background */
	public static void removeInstalledApplication(final String path) {
		// A null path does nothing. Deletion runs on its own thread and a failure is only printed,
		// so the caller never learns the outcome.
		if (path == null) {
			return;
		}
		new Thread() {
			public void run() {
				try {
					DHFile.deleteFile(path);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}.start();
	}

	/** stops the app's downloads, deletes its files and, with clearStatus, forgets that it was installed */
	public static void deleteAppStream(Activity activity, Context context, StreamAppManager manager, String appid, String appName, boolean clearStatus) {
		// Downloads are cancelled only when the activity is a StreamAppMainActivity; for any other
		// activity the app's record is still deleted.
		if (activity instanceof StreamAppMainActivity) {
			((StreamAppMainActivity) activity).removeDownloadAppTaskByID(appid);
		}
		manager.deleteInstalledAppID(appid);
		if (clearStatus) {
			// Empty strings overwrite the installed and download_completed values that
			// WgtFileTaskManager sets to 1 after a fresh install.
			TestUtil.PointTime.saveData(context, appid, "installed", "");
			TestUtil.PointTime.saveData(context, appid, "download_completed", "");
		}
	}

	/** 1 when the app's first pages are complete (flag_complete.flag in the cache or download folder), else 0 */
	public static int checkAppStatus(String appid) {
		// Example: with the flag only in the download folder, the cache check fails, the second
		// check passes and the result is 1.
		boolean complete = new File(BaseInfo.sCacheFsAppsPath + appid + "/flag_complete.flag").exists()
				|| new File(BaseInfo.sBaseFsAppsPath + appid + "/flag_complete.flag").exists();
		return complete ? 1 : 0;
	}

	/** the app's description: the copy where the app runs, else the one in its download folder */
	public static String getAppStreamJsonFilePath(String appid) {
		File cache = new File(BaseInfo.sCacheFsAppsPath + appid + "/appstream.json");
		return cache.isFile() ? cache.getPath() : BaseInfo.sBaseFsAppsPath + appid + "/appstream.json";
	}

	/**
	 * sitemap.json, index.zip and pages.zip are looked up only in the download folder, never in
	 * the cache.
	 */
	public static String getSiteMapFilePath(String appid) {
		return BaseInfo.sBaseFsAppsPath + appid + "/sitemap.json";
	}

	public static String getIndexZipFilePath(String appid) {
		return BaseInfo.sBaseFsAppsPath + appid + "/index.zip";
	}

	public static String getPagesZipFilePath(String appid) {
		return BaseInfo.sBaseFsAppsPath + appid + "/pages.zip";
	}

	public static JSONObject readJson(String path) throws IOException, JSONException {
		InputStream in = new FileInputStream(path);
		try {
			// Reads the whole file, decodes it as UTF-8 and parses it as a JSON object; the stream
			// is closed even when parsing throws.
			return new JSONObject(new String(IOUtil.getBytes(in), "UTF-8"));
		} finally {
			in.close();
		}
	}
}
