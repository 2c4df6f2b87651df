/*
 * Holds one page download unit for an app: its sub-tasks, dependency page paths, priority,
 * progress and state, plus the AppInfo it belongs to. updateState folds sub-task statuses into the
 * task state, getDependencyTasks resolves dependency paths against the app's task list, and the
 * unzip methods extract the app's index and pages archives into its www directory. setApp should
 * come first: getDependencyTasks returns an empty list without it, while the unzip methods use app
 * directly.
 */
package io.dcloud.streamdownload;

import io.dcloud.common.util.TestUtil;
import io.dcloud.streamdownload.utils.AppStreamUtils;
import io.dcloud.streamdownload.utils.AppidUtils;
import io.dcloud.streamdownload.utils.ZipUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipException;

public class DownloadTask {

	private String name;
	private String filePath;
	private String appid;
	private List<SubTask> subTasks = new ArrayList<SubTask>();
	private List<String> dependencies = new ArrayList<String>();
	/**
	 * Defaults to empty, so the equals check in getDependencyTasks has a non-null receiver unless
	 * setPagePath(null) is called.
	 */
	private String pagePath = "";
	/**
	 * Starts at 0; updateState only ever moves it to 1 or 2.
	 */
	private int state = 0;
	private int priority = 1;
	private int progress = 0;
	private boolean finished = false;
	private String hash;
	private String version;
	private AppInfo app;
	private String url;

	public DownloadTask(String name, String downloadPath, String appid) {
		this.name = name;
		// Stores the path derived by AppidUtils from downloadPath and appid, not downloadPath
		// itself.
		this.filePath = AppidUtils.getFilePath(downloadPath, appid);
		this.appid = appid;
	}

	public String getAppid() {
		return appid;
	}

	public String getFilePath() {
		return filePath;
	}

	public String getPagePath() {
		return pagePath;
	}

	public void setPagePath(String pagePath) {
		this.pagePath = pagePath;
	}

	public boolean isFinished() {
		return finished;
	}

	public void setFinished(boolean finished) {
		this.finished = finished;
	}

	public int getProgress() {
		return progress;
	}

	public void setProgress(int progress) {
		this.progress = progress;
	}

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}

	public int getPriority() {
		return priority;
	}

	public void setPriority(int priority) {
		this.priority = priority;
	}

	public AppInfo getApp() {
		return app;
	}

	public void setApp(AppInfo app) {
		this.app = app;
	}

	public String getName() {
		return name;
	}

	public void addDependency(String pageUrl) {
		dependencies.add(pageUrl);
	}

	public void addSubTask(SubTask task) {
		subTasks.add(task);
	}

	/**
	 * Returns the live list, so callers that change it change this task.
	 */
	public List<SubTask> getSubTasks() {
		return subTasks;
	}

	/**
	 * Order follows the dependency list, and duplicates repeat: dependencies [a, b] against tasks
	 * with paths b then a give [taskA, taskB].
	 */
	public List<DownloadTask> getDependencyTasks() {
		List<DownloadTask> depTasks = new ArrayList<DownloadTask>();
		if (app == null) {
			return depTasks;
		}

		List<DownloadTask> tasks = app.getDownloadTasks();
		for (String url : dependencies) {
			for (DownloadTask task : tasks) {
				if (task.getPagePath().equals(url)) {
					depTasks.add(task);
				}
			}
		}

		return depTasks;
	}

	/**
	 * 
	 * @return state was updated or not
	 */
	public boolean updateState(boolean reload) {
		// With reload true, every sub-task refreshes its status before the scan.
		if (reload) {
			for (SubTask subTask : subTasks) {
				subTask.updateStatus();
			}
		}
		int oldState = this.state;
		boolean allLoaded = true;
		boolean anyFailed = false;
		// The scan stops at the first status 2, while status 0 clears allLoaded but keeps
		// scanning: [1,0,1] leaves state unchanged, [1,2] sets 2, [1,1] sets 1, and an empty list
		// sets 1.
		for (SubTask subTask : subTasks) {
			if (subTask.getStatus() == 2) {
				anyFailed = true;
				allLoaded = false;
				break;
			}

			if (subTask.getStatus() == 0) {
				allLoaded = false;
			}
		}

		// When neither case holds, state keeps its old value, so a sub-task going back to 0 never
		// resets a task to 0.
		if (anyFailed) {
			this.state = 2;
		} else if (allLoaded) {
			this.state = 1;
		}
		return this.state != oldState;
	}

	public String getHash() {
		return hash;
	}

	public void setHash(String hash) {
		this.hash = hash;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getUrl() {
		return url;
	}

	public List<SubTask> unzipIndex() {
		List<SubTask> subTaskFails = new ArrayList<SubTask>();
		// The archive path comes from the AppInfo's appid, not this task's appid field.
		String indexZipPath = AppStreamUtils.getIndexZipFilePath(app.getAppid());
		File indexZip = new File(indexZipPath);
		try {
			ZipUtils.unzip(indexZip, AppidUtils.getWWWFilePathByAppid(app.getAppid()) + "/");
		} catch (ZipException e) {
			TestUtil.PointTime.addErrorInfo(new TestUtil.DCErrorInfo(15, 2));
			e.printStackTrace();
		} catch (IOException e) {
			TestUtil.PointTime.addErrorInfo(new TestUtil.DCErrorInfo(10, 2));
			e.printStackTrace();
		} finally {
			// The index archive is deleted in finally, whether or not extraction succeeded.
			indexZip.delete();
		}

		// Failures are judged by each sub-task's refreshed status, not by the zip exceptions: any
		// status other than 1 is returned.
		for (SubTask task : subTasks) {
			task.updateStatus();
			if (task.getStatus() != 1) {
				subTaskFails.add(task);
			}
		}

		return subTaskFails;
	}

	public void unzipPages() {
		String pagesZipPath = AppStreamUtils.getPagesZipFilePath(app.getAppid());
		File pagesZip = new File(pagesZipPath);

		try {
			// Extraction errors are only printed and the pages archive is left in place, so
			// callers get no failure signal from this method.
			ZipUtils.unzip(pagesZip, AppidUtils.getWWWFilePathByAppid(app.getAppid()) + "/");
		} catch (ZipException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
