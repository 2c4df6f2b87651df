package io.dcloud.streamdownload;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/** An app being downloaded: its first pages (index) and its other pages, from its description. */
public class AppInfo {
	private final String appid;
	private final List<DownloadTask> downloadTasks = new ArrayList<DownloadTask>();
	/**
	 * Set by load; null until a description has been loaded.
	 */
	DownloadTask index;
	/** the download of this app now waiting or running */
	volatile StreamDownloadTask task;
	/**
	 * Set when the manager drops the app and read from download threads, hence volatile.
	 */
	volatile boolean removed = false;

	public AppInfo(String appid) {
		this.appid = appid;
	}

	public String getAppid() {
		return appid;
	}

	/** the index task first, then one task per page */
	public List<DownloadTask> getDownloadTasks() {
		// Returns the live list, not a copy.
		return downloadTasks;
	}

	/**
	 * Load only once per AppInfo, because tasks are appended.
	 */
	void load(JSONObject description) throws JSONException {
		// launch_path defaults to index.html. "index" is required, while "pages" and each page's
		// "deps" are optional.
		String launchPath = description.optString("launch_path", "index.html");
		index = newTask("index", launchPath, description.getJSONArray("index"));
		JSONArray pages = description.optJSONArray("pages");
		for (int i = 0; pages != null && i < pages.length(); i++) {
			JSONObject page = pages.getJSONObject(i);
			// A page's task is named by its path. "path" and "files" are required.
			DownloadTask task = newTask(page.getString("path"), page.getString("path"), page.getJSONArray("files"));
			JSONArray deps = page.optJSONArray("deps");
			for (int j = 0; deps != null && j < deps.length(); j++) {
				task.addDependency(deps.getString(j));
			}
		}
	}

	private DownloadTask newTask(String name, String pagePath, JSONArray files) throws JSONException {
		DownloadTask task = new DownloadTask(name, pagePath, appid);
		task.setPagePath(pagePath);
		task.setApp(this);
		for (int i = 0; i < files.length(); i++) {
			// One subtask for each file listed.
			task.addSubTask(new SubTask(appid, files.getString(i)));
		}
		downloadTasks.add(task);
		return task;
	}
}
