/*
 * Bound service that exposes download, page-tracking and reporting calls through a binder stub and
 * hands them to three task managers built in onCreateImpl. The stub checks priority and URL syntax
 * before queueing file and wgt downloads, and sends a finish broadcast instead when the check
 * fails. onStartCommandImpl dispatches on intent extras: flagged intents drive the loop,
 * crash-report, collect or push-message paths, while unflagged ones handle the service mode,
 * silent wgt preload or apk install. The manager fields stay null until onCreateImpl has run.
 */
package io.dcloud.streamdownload;

import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;

import io.dcloud.collect.CollectHelper;
import io.dcloud.common.adapter.util.AndroidResources;
import io.dcloud.common.adapter.util.DeviceInfo;
import io.dcloud.common.adapter.util.InvokeExecutorHelper;
import io.dcloud.common.adapter.util.Logger;
import io.dcloud.common.adapter.util.PlatformUtil;
import io.dcloud.common.adapter.util.SP;
import io.dcloud.common.constant.DataInterface;
import io.dcloud.common.constant.StringConst;
import io.dcloud.common.util.ApkUtils;
import io.dcloud.common.util.BaseInfo;
import io.dcloud.common.util.ImageLoaderUtil;
import io.dcloud.common.util.NetTool;
import io.dcloud.qihoo.QihooHelper;
import io.dcloud.streamdownload.utils.AppStreamUtils;
import io.dcloud.streamdownload.utils.AppidUtils;
import io.dcloud.streamdownload.utils.DownloadLog;
import io.dcloud.streamdownload.utils.PointDataReporter;
import io.dcloud.streamdownload.utils.StorageUtils;
import io.src.dcloud.adapter.DCloudBaseService;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;

public class DownloadService extends DCloudBaseService {

	/**
	 * The three managers are created in onCreateImpl and shared by every binder stub and by
	 * onStartCommandImpl.
	 */
	private SimpleFileTaskManager simpleFileTaskManager;
	private WgtFileTaskManager wgtFileTaskManager;
	private AppTaskManager appTaskManager;

	@Override
	public IBinder onBindImpl(Intent intent) {
		Logger.i("DownloadService", "onBind");
		// Each bind gets a new stub, but all stubs delegate to the same manager fields of this
		// service.
		return new DownloadServiceImpl();
	}

	@Override
	public void onDestroyImpl() {
		Logger.i("DownloadService", "onDestroy");
	}

	private class DownloadServiceImpl extends IDownloadService.Stub {
		@Override
		public String getAppRootUrl(String appid) throws RemoteException {
			return appTaskManager.getAppRootUrl(appid);
		}

		@Override
		public void addSimpleFileTask(String url, int priority, String filePath, String hash) throws RemoteException {

			DownloadLog.log("Download service : addSimpleFileTask url=" + url);
			// A negative priority or a URL that java.net.URL cannot parse is not queued; the
			// caller still gets a finish broadcast, with an empty appid.
			if (!isValidUrl(url, priority)) {
				AppStreamUtils.sendDownloadFinishBroadcast(that, url, filePath, "", hash, 0, 2);
				return;
			}
			simpleFileTaskManager.addTask(url, priority, filePath, hash);
		}

		@Override
		public void resetSimpleFileTaskPriority(String url, int priority) throws RemoteException {
			DownloadLog.log("Download service : resetSimpleFileTaskPriority");
			simpleFileTaskManager.resetPriority(url, priority);
		}

		@Override
		public void addWgtFileTask(String appid, String url, int priority, String hash) throws RemoteException {
			DownloadLog.log("Download service : addZipFileTask");
			if (!isValidUrl(url, priority)) {
				// A wgt task has no caller-supplied file path, so the rejection is reported
				// against the app's www path from AppidUtils.
				AppStreamUtils.sendDownloadFinishBroadcast(that.getApplicationContext(), url, AppidUtils
						.getWWWFilePathByAppid(appid), appid, hash, 1, 2);
				return;
			}
			wgtFileTaskManager.addTask(appid, url, priority, hash);
		}

		@Override
		public void resetWgtFileTaskPriority(String appid, int priority) throws RemoteException {
			DownloadLog.log("Download service : resetZipFileTaskPriority");
			wgtFileTaskManager.resetPriority(appid, priority);
		}

		@Override
		public void scheduleAppTask(String appid, String hash, String policy) throws RemoteException {

			appTaskManager.scheduleAppTask(appid, hash, policy);
		}

		@Override
		public void downloadPages(String appid) throws RemoteException {
			// Same delegate as resumeDownload, so downloadPages and resumeDownload behave
			// identically.
			appTaskManager.resumeDownload(appid);
		}

		@Override
		public boolean setCurrentPage(String url) throws RemoteException {
			return appTaskManager.setCurrentPage(url);
		}

		@Override
		public void removeAppTask(String appid) throws RemoteException {
			appTaskManager.removeAppTask(appid);
		}

		@Override
		public void resumeDownload(String appid) throws RemoteException {
			appTaskManager.resumeDownload(appid);
		}

		@Override
		public void commitPointData0(String appid, int type, int code, String data) throws RemoteException {
			PointDataReporter.commitPointData(that, appid, type, code, data);
		}



		@Override
		public void commitPointData(String appid, String yaoqingA, String action, int actionType, String activateType, String activateData) throws RemoteException {
			PointDataReporter.commitPointData(that, appid, yaoqingA, action, actionType, activateType, activateData);
			}

		@Override
		public void commitActivateData(String appid, String data) throws RemoteException {
			PointDataReporter.commitActivateData(that, appid, data);
		}
	}

	@Override
	public int onStartCommandImpl(Intent intent, int flags, int startId) {
		Logger.i("DownloadService", " onStartCommand ");
		// A null intent skips all dispatch and goes straight to the base handler.
		if (intent != null) {
			Logger.i("DownloadService", "onStartCommand action=" + intent.getAction());
			// The __no__ extra returns early to the base handler without running any branch below.
			if (intent.getBooleanExtra("__no__", false)) {
				return super.onStartCommandImpl(intent, flags, startId);
			}
			boolean flag = intent.getBooleanExtra("_____flag____", false);
			boolean isLoop = intent.getBooleanExtra("_____loop____", false);
			if (flag) {
				// The loop hook only runs when BaseInfo.isForQihooHelper is true, and any
				// exception it throws is caught so the command still completes.
				if (isLoop) {
					try {
						if (BaseInfo.isForQihooHelper(that)) {
							QihooHelper.getInstance().onLoop();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					boolean isError = intent.getBooleanExtra("_____error____", false);
					if (isError) {
						final String msg = intent.getStringExtra("msg");
						// The crash message is posted on a new thread because NetTool.httpPost
						// does network I/O, which Android disallows on the main thread where start
						// commands arrive.
						new Thread() {
							public void run() {
								Logger.e("DownloadService", "_____error____ msg=" + msg);
								HashMap<String, String> headers = new HashMap<String, String>();
								headers.put("Content-Type", "application/x-www-form-urlencoded");
								// Posts the raw msg extra as a form-encoded body to the base
								// service URL plus collect/crash.
								NetTool.httpPost(StringConst.STREAMAPP_KEY_BASESERVICEURL()+"collect/crash", msg, headers);
							}
						}.start();
					} else {

						boolean isCollect = intent.getBooleanExtra("_____collect____", false);
						if (isCollect) {
							if (BaseInfo.isForQihooHelper(that)) {
								// The helper's collect runs only while the stored
								// _dpush_collected_ value is empty, but CollectHelper.start runs
								// on every collect intent.
								String isCollected = SP.getBundleData("pdr", "_dpush_collected_");
								if (TextUtils.isEmpty(isCollected)) {
									QihooHelper.getInstance().collect();
								}
								CollectHelper.getInstance(that).start();
							}
						} else {

							// Invoked by method name with a (Context, Intent) signature; this path
							// passes the service itself, while the unflagged fallback passes the
							// application context.
							InvokeExecutorHelper.QHPushHelper.invoke("checkAndPushMessage", new Class[] {Context.class, Intent.class}, that, intent);
						}
					}
				}
			} else {
				String mode = intent.getStringExtra("mode");
				if ("handle_service".equals(mode)) {
					ServiceHandler.getInstance().handle(that);
				} else if ("silent".equals(mode)) {
					String appid = intent.getStringExtra("appid");
					if (appid != null && !"".equals(appid.trim())) {
						// A null, empty or whitespace-only appid is ignored; otherwise the wgt URL
						// is resolved for silent mode and queued at priority 0 without the
						// isValidUrl check used by the binder.
						String wgtUrl = DataInterface.getWGTUrl(that, appid, BaseInfo.getLaunchType(intent), "silent");
						wgtFileTaskManager.addTask(appid, wgtUrl, 0, "StreamAppUpdataPreload ");
					}
				}else if(!TextUtils.isEmpty(intent.getAction()) && intent.getAction().equals("install_apk")){
					String path = intent.getStringExtra("apkPath");
					// Opens the package installer for apkPath, then clears the stored install_apk
					// entry.
					startActivity(ApkUtils.getDataAndTypeIntent(getBaseContext(), path, "application/vnd.android.package-archive"));
					PlatformUtil.removeBundleData("pdr", "install_apk");
				} else {
					InvokeExecutorHelper.QHPushHelper.invoke("checkAndPushMessage", new Class[] {Context.class, Intent.class}, that.getApplicationContext(), intent);
				}
			}
		}
		// Every path that does not return early ends here, so the base handler always decides the
		// return code.
		return super.onStartCommandImpl(intent, flags, startId);
	}

	@Override
	public void onCreateImpl() {
		super.onCreateImpl();
		Logger.i("DownloadService", "onCreate");
		// Global setup (resources, control parse, paths, image loader) runs before the storage
		// root and managers are created.
		AndroidResources.initAndroidResources(that);
		BaseInfo.parseControl(null, null);
		DeviceInfo.initPath(that);
		ImageLoaderUtil.initImageLoader(that);
		if (BaseInfo.isForQihooHelper(that)) {
			QihooHelper.getInstance().init(that);
		}

		StorageUtils.initFILE_ROOT();
		simpleFileTaskManager = new SimpleFileTaskManager(that);
		wgtFileTaskManager = new WgtFileTaskManager(that);
		appTaskManager = new AppTaskManager(that);
	}

	private boolean isValidUrl(String url, int priority) {
		if (priority < 0) {
			return false;
		}

		try {
			new URL(url);
		} catch (MalformedURLException e) {
			return false;
		}
		return true;
	}

}
