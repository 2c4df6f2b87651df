/*
 * Downloads whole app packages one at a time and installs each one when its download ends. A fresh
 * install is unpacked into the app's download-folder www and marked complete with
 * flag_complete.flag. An app already in the cache gets the package in update/www, plus two pdr
 * values that mark the update as pending. The zip is deleted in every case, and a type-4 broadcast
 * reports the folder and the outcome.
 */
package io.dcloud.streamdownload;

import android.content.Context;

import io.dcloud.common.adapter.io.DHFile;
import io.dcloud.common.adapter.util.PlatformUtil;
import io.dcloud.common.util.BaseInfo;
import io.dcloud.common.util.TestUtil;
import io.dcloud.streamdownload.utils.AppidUtils;
import io.dcloud.streamdownload.utils.AppStreamUtils;
import io.dcloud.streamdownload.utils.ZipUtils;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * Whole app packages. A package for an app not on the device is unpacked into its www/; for an app already in
 * the cache it is unpacked into update/www/ and waits there as the app's pending update.
 */
public class WgtFileTaskManager {
	private final Context context;
	private final ThreadPoolExecutor queue = StreamDownloadTask.newQueue();
	private final Map<String, StreamDownloadTask> tasks = new ConcurrentHashMap<String, StreamDownloadTask>();

	public WgtFileTaskManager(Context context) {
		this.context = context;
	}

	public void addTask(final String appid, String url, int priority, String flag) {
		// Every package for an app is downloaded to the same package.zip in the app's download
		// folder.
		String zip = BaseInfo.sBaseFsAppsPath + appid + "/package.zip";
		StreamDownloadTask task = new StreamJsonDownloadTask(context, url, zip, priority, flag, false, new DownloadListener() {
			@Override
			public void onDownloadResult(String u, String path, String h, int result, int status) {
				tasks.remove(appid);
				// Decided when the download ends, not when it was queued, so an app that reached
				// the cache in between is treated as an update.
				boolean update = new File(BaseInfo.sCacheFsAppsPath + appid + "/www").exists();
				String www = update ? BaseInfo.sBaseFsAppsPath + appid + "/update/www" : AppidUtils.getWWWFilePathByAppid(appid);
				boolean ok = result == 1 && unpack(path, www, update);
				new File(path).delete();
				if (ok && update) {
					PlatformUtil.getOrCreateBundle("pdr").edit().putString(appid + "_smart_update_need_update", "1")
							.putBoolean(appid + "_smart_update_packge_success", true).commit();
				} else if (ok) {
					TestUtil.PointTime.saveData(context, appid, "installed", "1");
					TestUtil.PointTime.saveData(context, appid, "download_completed", "1");
				}
				AppStreamUtils.sendDownloadFinishBroadcast(context, u, www, appid, h, 4, ok ? 1 : 2);
			}
		}, null, false);
		tasks.put(appid, task);
		queue.execute(task);
	}

	public void resetPriority(String appid, int priority) {
		StreamDownloadTask task = tasks.get(appid);
		if (task != null) {
			StreamDownloadTask.reorder(queue, task, priority);
		}
	}

	private static boolean unpack(String zip, String www, boolean update) {
		try {
			if (update) {
				// Clears any earlier pending update first, so files missing from the new package
				// do not survive into it.
				DHFile.deleteFile(www);
			}
			ZipUtils.unzip(new File(zip), www + "/");
			if (!update) {
				// The flag sits beside www in the app's download folder, where
				// AppStreamUtils.checkAppStatus looks for it.
				new File(new File(www).getParent(), "flag_complete.flag").createNewFile();
			}
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}
}
