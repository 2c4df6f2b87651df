package io.dcloud.streamdownload;

import android.content.Context;

import io.dcloud.common.constant.DataInterface;
import io.dcloud.common.constant.StringConst;
import io.dcloud.common.util.BaseInfo;
import io.dcloud.common.util.TestUtil;
import io.dcloud.streamdownload.utils.AppStreamUtils;
import io.dcloud.streamdownload.utils.AppidUtils;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * Stream apps: the description (appstream.json), then the first pages (index.zip) after which the app is ready,
 * then the rest of its pages (pages.zip).
 */
public class AppTaskManager {
	/**
	 * Priority of the description and the first pages. setCurrentPage counts up from here, so a
	 * page that is asked for outranks them.
	 */
	private static final int FIRST = 100;
	/**
	 * The rest of the pages get the lowest priority.
	 */
	private static final int PAGES = 1;
	private final Context context;
	private final ThreadPoolExecutor queue = StreamDownloadTask.newQueue();
	private final Map<String, AppInfo> apps = new ConcurrentHashMap<String, AppInfo>();
	/**
	 * The last priority handed out; each setCurrentPage takes the next one, so the page asked for
	 * last comes first.
	 */
	private int front = FIRST;

	public AppTaskManager(Context context) {
		this.context = context;
	}

	public void scheduleAppTask(final String appid, String launchType, String from) {
		// An earlier download of the app is dropped first, so its late result is ignored.
		removeAppTask(appid);
		final AppInfo app = new AppInfo(appid);
		apps.put(appid, app);
		String url = StringConst.STREAMAPP_KEY_BASESERVICEURL() + "apps/" + appid + "/appstream.json?"
				+ DataInterface.getUrlBaseData(context, appid, launchType, from);
		fetch(app, url, BaseInfo.sBaseFsAppsPath + appid + "/appstream.json", FIRST, true, new DownloadListener() {
			@Override
			public void onDownloadResult(String url, String filePath, String hash, int result, int status) {
				// The first pages are fetched only when the download succeeded and the description
				// parses.
				if (result == 1 && load(app, filePath)) {
					AppStreamUtils.sendDownloadFinishBroadcast(context, url, filePath, appid, "appstreamjson", 2, 1);
					fetchIndex(app);
				} else {
					AppStreamUtils.sendDownloadFinishBroadcast(context, url, filePath, appid, "appstreamjson", 2, 2, status);
				}
			}
		});
	}

	/** reload: pages asked for an app on the device: first look at what is on disk and stop if nothing is missing. */
	public void downloadPages(AppInfo app, final boolean reload) {
		// Nothing happens without a loaded description, for a dropped app, or while a download of
		// the app waits or runs.
		if (app.index == null || app.removed || pending(app.task)) {
			return;
		}
		if (reload && allLoaded(app)) {
			return;
		}
		final AppInfo a = app;
		String appid = app.getAppid();
		fetch(app, StringConst.STREAMAPP_KEY_BASESERVICEURL() + "apps/" + appid + "/pages.zip",
				AppStreamUtils.getPagesZipFilePath(appid), PAGES, false, new DownloadListener() {
			@Override
			public void onDownloadResult(String url, String filePath, String hash, int result, int status) {
				// Whether the zip came or not, every subtask counts as settled before the files
				// are unzipped and states are read again.
				for (DownloadTask task : a.getDownloadTasks()) {
					settle(task);
				}
				if (result == 1) {
					a.index.unzipPages();
				}
				// The zip is deleted even after a failed download.
				new File(filePath).delete();
				boolean complete = allLoaded(a);
				if (complete) {
					// download_completed is set only when every page is on disk.
					TestUtil.PointTime.saveData(context, a.getAppid(), "download_completed", "1");
				}
				if (reload) {
					// pages asked for an app on the device: whoever waits for them hears that they came
					AppStreamUtils.sendDownloadFinishBroadcast(context, url, AppidUtils.getWWWFilePathByAppid(a.getAppid()),
							a.getAppid(), "appstream", 5, complete ? 1 : 2);
				}
			}
		});
	}

	/** Moves the page's task and its dependencies to the front; false when no app being downloaded has that page. */
	public synchronized boolean setCurrentPage(String url) {
		// Drops the query and fragment, e.g. a/b.html?x=1#t gives a/b.html.
		String path = url.replaceAll("[?#].*$", "");
		for (AppInfo app : apps.values()) {
			for (DownloadTask task : app.getDownloadTasks()) {
				// Matches the exact page path or a URL ending in /path, e.g. a URL ending in
				// /www/b.html matches page b.html.
				if (path.equals(task.getPagePath()) || path.endsWith("/" + task.getPagePath())) {
					int priority = ++front;
					// Dependencies get the same priority, so they load together with the page.
					task.setPriority(priority);
					for (DownloadTask dep : task.getDependencyTasks()) {
						dep.setPriority(priority);
					}
					// Only a waiting or running download is reordered in the queue.
					if (pending(app.task)) {
						StreamDownloadTask.reorder(queue, app.task, priority);
					}
					// The first match wins, and apps are visited in no set order.
					return true;
				}
			}
		}
		return false;
	}

	public void removeAppTask(String appid) {
		AppInfo app = apps.remove(appid);
		if (app != null) {
			// removed is set first, so a callback that races with the cancel is dropped.
			app.removed = true;
			if (app.task != null) {
				// Taken out of the queue if still waiting, and cancelled if already running.
				queue.remove(app.task);
				app.task.cancel();
			}
		}
	}

	/** Goes on with an app's downloads (an app the manager does not hold from its saved description, where it runs first). */
	public void resumeDownload(String appid) {
		AppInfo app = apps.get(appid);
		if (app == null) {
			app = new AppInfo(appid);
			// An app that is not held is loaded from its saved description; without one, nothing
			// resumes.
			if (!load(app, AppStreamUtils.getAppStreamJsonFilePath(appid))) {
				return;
			}
			apps.put(appid, app);
		}
		if (pending(app.task)) {
			return;
		}
		// Status 1 goes on with the pages; anything else fetches the first pages again.
		if (AppStreamUtils.checkAppStatus(appid) == 1) {
			downloadPages(app, true);
		} else {
			fetchIndex(app);
		}
	}

	public String getAppRootUrl(String appid) {
		return "file://" + AppidUtils.getWWWFilePathByAppid(appid) + "/";
	}

	private void fetchIndex(final AppInfo app) {
		final String appid = app.getAppid();
		fetch(app, StringConst.STREAMAPP_KEY_BASESERVICEURL() + "apps/" + appid + "/index.zip",
				AppStreamUtils.getIndexZipFilePath(appid), FIRST, false, new DownloadListener() {
			@Override
			public void onDownloadResult(String url, String filePath, String hash, int result, int status) {
				String www = AppidUtils.getWWWFilePathByAppid(appid);
				boolean ready = false;
				if (result == 1) {
					// From here, any index file still missing counts as failed.
					settle(app.index);
					// Ready only when unzipIndex returns nothing.
					ready = app.index.unzipIndex().isEmpty();
				}
				if (ready) {
					try {
						// flag_complete.flag next to www marks the first pages complete; if it
						// can't be created, the app is not ready.
						new File(new File(www).getParent(), "flag_complete.flag").createNewFile();
					} catch (IOException e) {
						ready = false;
					}
				}
				if (ready) {
					TestUtil.PointTime.saveData(context, appid, "installed", "1");
				}
				// The broadcast goes out either way, 1 for ready and 2 for not; the pages are
				// fetched only after ready.
				AppStreamUtils.sendDownloadFinishBroadcast(context, url, www, appid, "appstream", 4, ready ? 1 : 2);
				if (ready) {
					downloadPages(app, false);
				}
			}
		});
	}

	/** the package of the task's files has come (or failed): a file still missing has failed */
	private static void settle(DownloadTask task) {
		for (SubTask sub : task.getSubTasks()) {
			sub.settled = true;
		}
	}

	/** the tasks' states afresh from the files on disk: true when every page is loaded */
	private static boolean allLoaded(AppInfo app) {
		boolean complete = true;
		for (DownloadTask task : app.getDownloadTasks()) {
			// Reads each task's state afresh from the files on disk.
			task.updateState(true);
			// State 1 means loaded; any other state in any task makes the result false.
			complete &= task.getState() == 1;
		}
		return complete;
	}

	private boolean load(AppInfo app, String path) {
		try {
			app.load(AppStreamUtils.readJson(path));
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	private static boolean pending(StreamDownloadTask task) {
		// Any other state counts as not pending, so a new download may start.
		return task != null && (task.state == TaskState.WAITING || task.state == TaskState.UNFINISHED_EXECUTING);
	}

	private void fetch(final AppInfo app, String url, String path, int priority, boolean replace, final DownloadListener next) {
		// Each fetch replaces app.task, so only the app's latest download is tracked.
		app.task = new StreamJsonDownloadTask(context, url, path, priority, app.getAppid(), replace, new DownloadListener() {
			@Override
			public void onDownloadResult(String url, String filePath, String hash, int result, int status) {
				// Results for a removed app are dropped.
				if (!app.removed) {
					next.onDownloadResult(url, filePath, hash, result, status);
				}
			}
		}, null, false);
		queue.execute(app.task);
	}
}
