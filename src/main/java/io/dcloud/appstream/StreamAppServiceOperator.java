/*
 * Connects a stream-app launcher activity to a bound download service and reacts to the broadcasts
 * that service sends back. register stores the activity and installs a receiver; once the service
 * binds, onServiceConnected wraps the binder and, when the activity has no app list, starts the
 * download for appId. startDownload chooses between scheduling a full app task, queuing an update
 * package, downloading pages or launching directly, and results come back as broadcasts whose flag
 * picks a handler. A failure for the current app is retried while it falls within five seconds of
 * the start time kept in startTimes; after that the activity is told the download failed.
 */
package io.dcloud.appstream;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;

import io.dcloud.appstream.pages.PageDownloadChecker;
import io.dcloud.common.adapter.util.AndroidResources;
import io.dcloud.common.adapter.util.DeviceInfo;
import io.dcloud.common.adapter.util.InvokeExecutorHelper;
import io.dcloud.common.adapter.util.Logger;
import io.dcloud.common.constant.DataInterface;
import io.dcloud.common.util.AppStatus;
import io.dcloud.common.util.BaseInfo;
import io.dcloud.common.util.TestUtil;
import io.dcloud.streamdownload.IDownloadService;
import io.dcloud.streamdownload.utils.AppStreamUtils;
import io.dcloud.streamdownload.utils.NetworkUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

/**
 * Acts as its own ServiceConnection, since unregister unbinds this object; one instance owns the
 * binding, the receiver and the per-app start times.
 */
public class StreamAppServiceOperator implements ServiceConnection {
	/**
	 * The single app whose download begins as soon as the service connects, used only when the
	 * activity has no app list.
	 */
	public String appId = null;
	//为true时在服务连接后删除该appId的任务
	public boolean pendingRemove = false;
	private String lastAppId = null;
	private String pendingUrl = null;
	private StreamAppMainActivity activity = null;
	/**
	 * Null until onServiceConnected assigns it; removeAppTask and the scheduling step of
	 * startDownload skip their remote call while it is null.
	 */
	private IDownloadService downloadService = null;
	private int retryCount = 0;
	private StreamApp_Updataer updater = null;
	private static final String TAG = "d";


	public volatile boolean closed = false;
	/**
	 * Runs once on the next service connection and is then cleared.
	 */
	private Runnable pendingTask = null;
	String pendingFrom = null;
	/**
	 * Milliseconds at which each app's download first started; the failure handlers measure the
	 * retry window from it, and a success or finish removes the entry.
	 */
	public Map<String, Long> startTimes = new HashMap<String, Long>();
	@Override
	public void onServiceDisconnected(ComponentName name) {
		Logger.e("IAN", "StreamApp_ServiceOperator onServiceDisconnected    " + this.toString());
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		Logger.e("IAN", "StreamApp_ServiceOperator onServiceConnected   " + this.toString());

		Logger.d("downloadmanager", "ServiceOperator onServiceConnected msSingleAppID=" + appId);
		// The binder must be wrapped before anything below, because removeAppTask and
		// startDownload call through downloadService.
		downloadService = IDownloadService.Stub.asInterface(service);
		if (!activity.bHasAppList) {
			// The old task and installed copy are removed before startDownload so the new download
			// does not reuse them; the flag is reset so a later reconnect does not remove the app
			// again.
			if (pendingRemove) {
				removeAppTask(appId);
				AppStreamUtils.removeInstalledApplication(activity.mStreamAppManager.renameInstalledApplication(appId));
				pendingRemove = false;
			}
			startDownload(appId);
		}
		// Cleared after running so a reconnect does not repeat the task.
		if (pendingTask != null) {
			pendingTask.run();
			pendingTask = null;
		}
	}

	public IDownloadService getDownloadService() {
		return downloadService;
	}
	
	public void unregister() {
		Logger.d("download_manager", "download StreamApp_ServiceOperator unregServiceOperator");
		//取消广播接收器
		activity.that.unregisterReceiver(receiver);
		//取消服务绑定
		activity.that.unbindService(this);
 	}

	public void register(StreamAppMainActivity streamAppMainActivity) {
		// A second call returns here, keeping the first activity and receiver.
		if (receiver != null) {
			return;
		}
		this.activity = streamAppMainActivity;
		//创建IntentFilter
		IntentFilter filter = new IntentFilter(activity.that.getPackageName() + AppStreamUtils.CONTRACT_BROADCAST_ACTION);
		final String finishAction = activity.getPackageName() + ".WebAppActivityFinish";
		//添加action
		filter.addAction(finishAction);
		filter.addAction("ACTION_APP_DOWNLOAD_ERROR_DIALOG_CLICK");
		receiver =new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {

				String action = intent.getAction();

				// Closes the launcher only in single-app mode, when the activity has no app list
				// and is not already finishing.
				if (finishAction.equals(action)) {
					if( activity != null && !activity.bHasAppList && !activity.isFinishing()){
						activity.finish();
					}
				} else if ("ACTION_APP_DOWNLOAD_ERROR_DIALOG_CLICK".equals(action)) {
					String appid = intent.getStringExtra("appid");
					if (!TextUtils.isEmpty(appid)) {
						// Type 1 retries with checkStatistic true, which restarts the five-second
						// window; type 0 ends the flow through onDownloadFinished; other types and
						// an empty appid are ignored.
						int type = intent.getIntExtra("type", 0);
						//重试
						if (1 == type) {
							retryDownload(appid, true);
						} else if(type == 0) {
							onDownloadFinished(appid);
						}
					}

				} else {
					String flag= intent.getStringExtra("flag");
					int status = intent.getIntExtra("status", 2);
					StreamAppHelper.logTimestamp("OnReceive "+"Flag :" + flag+";status="+status);
					Logger.e("IAN", "mMyBroadcastReceiver Flag " + flag+ ";status="+status);

					// Any other broadcast reaching this receiver is a contract broadcast from the
					// download service, routed by its flag string; flags not matched below are
					// ignored.
					if((flag.compareTo("wap2app_index")==0)
							||	flag.compareTo("appstream")==0
							|| flag.compareTo("StreamAppWgt")==0
							){
						handleWap2AppResult(intent);
					}else if(flag.compareTo("BaseUpdata")==0){
						handleBaseUpdate(intent);
					}else if(flag.compareTo("appList")==0){
						handleAppList(intent);
					}else if(flag.compareTo("appstreamjson")==0){
						handleAppStreamJson(intent);
					}else if(flag.compareTo("icon")==0){
						handleIconStatus(intent);
					}else if(flag.compareTo("StreamDownloadWap2appIndex")==0){
						String nAppid = intent.getStringExtra("appid");
						startDownload(nAppid);
					} else if (flag.compareTo("StreamAppUpdata") == 0){
						handleUpdataResult(intent);
					}
				}
			}
		};
		// Only senders holding the app's signature permission reach it, so no other app picks a file or a retry here
		activity.that.registerReceiver(receiver, filter, activity.that.getPackageName() + ".permission.STREAM_BROADCAST", null);
	}

	/**
	 * Does nothing before the service is bound; a RemoteException is only printed.
	 */
	public void removeAppTask(String appid) {
		try {
			if (downloadService != null) {
				downloadService.removeAppTask(appid);
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}
	
	BroadcastReceiver receiver;


    /**
     * 首次启动wap2app并指定direct_page时，本地siteMap文件不存在则需要等待
     * @param appId
     */
    private boolean shouldWaitForSiteMap(String appId) {
        // Waits only when both hold: the launch is a first web start and the intent names a
        // direct_page for a wap2app id.
        boolean isFirstWeb = activity.getIntent().getBooleanExtra("__start_first_web__", false);
        boolean hasDirectPage = activity.getIntent().hasExtra("direct_page") && BaseInfo.isWap2AppAppid(appId);
        if (isFirstWeb && hasDirectPage) {
            // 等待本地siteMap文件下载完成后再继续
            String sitemapPath = AppStreamUtils.getSiteMapFilePath(appId);
            File file = new File(sitemapPath);
            if (!file.exists()) {
                return true;
            }
        }
        return false;
    }
	
	public void startDownload(String appId) {

	    // Returns without scheduling anything while the sitemap is absent, so the app status below
	    // is not set either.
	    if(shouldWaitForSiteMap(appId)){
	        return;
        }


		AppStatus.setAppStatus(appId, 2);
		StreamAppHelper.logTimestamp("Down load App: " + appId);
		boolean bSetAppInstance = false;
		// With an app list: a known app whose version check returns 1, and which is not wap2app,
		// gets an update package; any other known app is scheduled in full. An unknown app that
		// moveAppToCache accepts either downloads pages or starts at once and returns early;
		// otherwise it is scheduled. Without an app list the app is always scheduled.
		if (activity.bHasAppList) {
			StreamAppInfo appInfo = activity.mStreamAppManager.getAppInfoByAppid(appId);
			if (appInfo != null) {
				int result = NetworkUtils.checkUpdate(activity, appInfo.version);
				if(result == 1 && !BaseInfo.isWap2AppAppid(appId)){
					// 更新的检查
					updateWgt(appId);
				}else{
					bSetAppInstance = true;
				}
			}else{
				if(StreamAppHelper.moveAppToCache(appId)){
					if(PageDownloadChecker.getInstance().shouldDownloadPages(appId)){
						try {
							downloadService.downloadPages(appId);
						} catch (RemoteException e) {
							e.printStackTrace();
						}
					}else{
						activity.mStreamAppManager.startStreamAppByID(appId, false, false);
						StreamAppHelper.logTimestamp("no applist StartApp By ID:"+appId);
					}
					return;
				}else {
					bSetAppInstance = true;
				}

			}
		}else{
			bSetAppInstance = true;
		}
		try {
			if(bSetAppInstance) {
				if (downloadService != null) {
					Logger.d("download_manager", "start stream.json " + appId);
					if (BaseInfo.useStreamAppStatistic(activity)) {
						TestUtil.PointTime pointTime = TestUtil.PointTime.getPointTime(TestUtil.STREAM_APP_POINT);
						if (pointTime != null)
							pointTime.point(0);
					}

					// Only the first start is recorded, so automatic retries through startDownload
					// keep the original window and cannot extend it.
					if (!startTimes.containsKey(appId)) {
						startTimes.put(appId, System.currentTimeMillis());
					}
					Logger.d("startDownloadAppTaskByID " + appId);
					Intent intent = activity.getIntent();
					String pn = DataInterface.getStreamappFrom(intent);
					// For wap2app ids the timing point is deleted and then set again, so it
					// measures from this start.
					if (BaseInfo.isWap2AppAppid(appId)) {
						TestUtil.PointTimeExt.del(appId);
						TestUtil.PointTimeExt.point(appId);
					}
					downloadService.scheduleAppTask(appId, BaseInfo.getLaunchType(intent), pn);
				}
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	public void updateWgt(String appId){
		try {
			Intent intent = activity.that.getIntent();
			String pn = DataInterface.getStreamappFrom(intent);
			String launchType = BaseInfo.getLaunchType(intent);
			String url = DataInterface.getWGTUrl(activity.that, appId, launchType, pn);
			// The StreamAppUpdata tag makes the result return with that flag, which the receiver
			// passes to handleUpdataResult.
			downloadService.addWgtFileTask(appId, url, 0, "StreamAppUpdata");
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The icon URL depends on the screen width from StreamAppHelper.
	 */
	public String getIconUrl(String appid){
		return DataInterface.getIconImageUrl(appid, StreamAppHelper.getScreenWidth(activity.that));

	}
	
	
	private void handleIconStatus(Intent intent){
		int status=intent.getIntExtra("status", 2);
		if (status != 1) {
			Logger.d("StreamApp", "ICONDownLoad Failed");
		}
	}

	/**
	 * Success opens the app; a failure is reported only when it concerns the current app and has
	 * type 4, and all other failures are only logged.
	 */
	private void handleUpdataResult(Intent intent){
		int status=intent.getIntExtra("status", 2);
		int type=intent.getIntExtra("type", -1);
		String appid = intent.getStringExtra("appid");
		if (status == 1) {
			StreamAppHelper.logTimestamp("Start App BY id:"+appid);
			activity.downloadApplicationSucceed(appid);
		}else{
			Logger.d("StreamApp", "Failed File URL" + intent.getStringExtra("url"));
			if (StreamAppManager.sCurrentAppId != null && (StreamAppManager.sCurrentAppId.compareTo(appid) == 0)) {
				 if (type == 4) {
					Logger.d("StreamApp", "ProcessWgtTask Failed File URL" + intent.getStringExtra("url"));
					StreamAppInfo appInfo = StreamAppManager.getInstance().getAppInfoByAppid(appid);
					if (appInfo != null) {
						activity.downloadApplicationFailed(appInfo.appName, appid);
					} else {
						activity.downloadApplicationFailed(null, appid);
					}
				}
			}
			}
	}
	private void handleWap2AppResult(Intent intent) {
		int status = intent.getIntExtra("status", 2);
		int type = intent.getIntExtra("type", -1);

		String appid = intent.getStringExtra("appid");
		// Success needs status 1 and a type of 8, 4 or 5; status 1 with any other type falls into
		// the else branch, and since that type fails the next check, its start time is simply
		// removed.
		if (status == 1 && (type == 8 || type == 4 || type == 5)) {
			StreamAppHelper.logTimestamp("Start App BY id:"+appid);
			InvokeExecutorHelper.QihooInnerStatisticUtil.invoke("doEvent", new Class<?>[] { String.class, String.class }, appid, "event_add_shortcut");
			Logger.d("download_manager", "download MAIN_PAGE nAppid=" + appid);
			activity.downloadApplicationSucceed(appid);
		} else {
			Logger.d("StreamApp", "Failed File URL" + intent.getStringExtra("url"));
			if (StreamAppManager.sCurrentAppId != null &&
				(StreamAppManager.sCurrentAppId.compareTo(appid) == 0) && (type == 8 || type == 4 || type == 5)) {
				// If no start time was recorded, startTime stays -1, so now minus -1 is far above
				// 5000 and the failure is reported instead of retried.
				long startTime = -1;
				if (startTimes.containsKey(appid)) {
					startTime = startTimes.get(appid);
				}
				// 未安装且开始下载不足5秒时重试
				if(!TestUtil.PointTime.hasStreamAppStatus(activity.that, StreamAppManager.sCurrentAppId, "installed")
						&& System.currentTimeMillis() -startTime < 5000L) {
					Logger.d("ProcessAppStreamJsonTask ProcessAppStreamTask " + (System.currentTimeMillis() - startTime));
					retryDownload(appid, false);
				} else {
					Logger.d("StreamApp", "ProcessAppStreamTask Failed File URL" + intent.getStringExtra("url"));
					StreamAppInfo appInfo = StreamAppManager.getInstance().getAppInfoByAppid(appid);
					if (appInfo != null) {
						activity.downloadApplicationFailed(appInfo.appName, appid);
					} else {
						activity.downloadApplicationFailed(null, appid);
					}
				}
			}else {
				startTimes.remove(appid);
			} 
		}
	}
	
	
	private void handleAppStreamJson(Intent intent) {
		int status = intent.getIntExtra("status", 2);
		int type = intent.getIntExtra("type", -1);
		// Only type 2 results are handled; every other type is dropped.
		if (type != 2) {
			return;
		}
		String appid = intent.getStringExtra("appid");
		int errorCode = intent.getIntExtra("code", -1);
		if (status == 1) {
			// Success clears the start time, so a later failure for this app is reported rather
			// than retried.
			startTimes.remove(appid);
		} else { 
			if (StreamAppManager.sCurrentAppId != null && appid != null &&(StreamAppManager.sCurrentAppId.compareTo(appid) == 0) ) {
				long startTime = -1;
				if (startTimes.containsKey(appid)) {
					startTime = startTimes.get(appid);
				}
				// 错误码为0或5时不需要重试
				if(!TestUtil.PointTime.hasStreamAppStatus(activity.that, StreamAppManager.sCurrentAppId, "installed")
						&& System.currentTimeMillis() -startTime < 5000L
						&& errorCode != 0
						&& errorCode != 5) { 
					Logger.d("ProcessAppStreamJsonTask tryDownloadApp " + (System.currentTimeMillis()-startTime));					
					retryDownload(appid, false);
				} else {
					Logger.d("StreamApp", "ProcessAppStreamJsonTask Failed File URL" + intent.getStringExtra("url"));
					StreamAppInfo appInfo = StreamAppManager.getInstance().getAppInfoByAppid(appid);
					if (appInfo != null) {
						activity.downloadApplicationFailed(appInfo.appName, appid);
					} else {
						activity.downloadApplicationFailed(null, appid);
					}
					
				}
			}
		}
	}
	
	private void handleBaseUpdate(Intent intent) {
		int status = intent.getIntExtra("status", 2);
		// Only a successful result reads the file; its path comes from the filepath extra.
		if (status == 1) {
			String path = intent.getStringExtra("filepath");
			readUpdateFile(path);
		}
	}
	

	/**
	 * App-list results are accepted but produce no action.
	 */
	private void handleAppList(Intent intent) {
	}
	
	private void readUpdateFile(String path) {
		File file = new File(path);
		if (!file.exists()) {
			return;
		}
		byte[] readData=null;
		FileInputStream fileInputStream = null;
		try {
			fileInputStream = new FileInputStream(file);
			// The buffer is sized from available(), and the file is deleted only after a
			// successful read, so a failed read leaves it in place.
			int length = fileInputStream.available();
			readData = new byte[length];
			fileInputStream.read(readData);
			fileInputStream.close();
			file.delete();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
			// After an IOException the data is discarded, so nothing is parsed.
			readData = null;
			try {
				fileInputStream.close();
			} catch (IOException ignored) {
			}
		}
		if (readData == null) {
			return;
		}

		try {
			String str = new String(readData, "UTF-8");
			// The text is passed on only when an updater is set; otherwise the read data is
			// dropped.
			if (updater != null) {
				updater.parseUpdateData(str, activity.that);
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}

	public void retryDownload(String appId, boolean checkStatistic) {
		// When statistics are enabled, the retry point is created with 1 if missing and then
		// marked, and the stream-app point is created with 7 if missing or updated if present.
		if (BaseInfo.useStreamAppStatistic(activity)) {
            if (TestUtil.PointTime.hasPointTime(TestUtil.START_STREAM_APP_RETRY)) {
                TestUtil.PointTime.getPointTime(TestUtil.START_STREAM_APP_RETRY).point(0);
            } else {
                TestUtil.PointTime.createPointTime(TestUtil.START_STREAM_APP_RETRY, 1);
                TestUtil.PointTime.getPointTime(TestUtil.START_STREAM_APP_RETRY).point(0);
            }
            if (TestUtil.PointTime.hasPointTime(TestUtil.STREAM_APP_POINT)) {
                TestUtil.PointTime.updatePointTime(TestUtil.STREAM_APP_POINT);
            } else {
                TestUtil.PointTime.createPointTime(TestUtil.STREAM_APP_POINT, 7);
            }
        }
		// True restarts the five-second window, as the error-dialog retry does; false keeps the
		// original start, as automatic retries do.
		if (checkStatistic) {
			startTimes.put(appId, System.currentTimeMillis());
		}
		startDownload(appId);
	}

	// 结束下载流程，提交统计并关闭启动页
	public void onDownloadFinished(String appid) {
		// Removes the start time first so a late failure broadcast is reported rather than
		// retried.
		startTimes.remove(appid);
		// The statistics commit runs only when statistics are on and the stream-app point exists;
		// a null appid skips both the commit and the status change.
		if (BaseInfo.useStreamAppStatistic(activity) &&	TestUtil.PointTime.hasPointTime(TestUtil.STREAM_APP_POINT)) {
			if (appid != null) {
				TestUtil.PointTime.getPointTime(TestUtil.STREAM_APP_POINT).point();
				if (TestUtil.PointTime.checkCommitEnv(activity, appid, TestUtil.STREAM_APP_POINT)) {
					try {
						// The package name falls back to AndroidResources.packageName when
						// DeviceInfo has none.
						String entry = "&pn="+(DeviceInfo.sPackageName == null ? AndroidResources.packageName : DeviceInfo.sPackageName);
						getDownloadService().commitPointData0(appid, 2, 1, entry);
					} catch (RemoteException e) {
						e.printStackTrace();
					} catch (Exception e) {
					}
				}
				AppStatus.setAppStatus(appid, 0);
			} else {
				Logger.e("downloadApplicationFailed appid 不能为null的");
			}
		}
		// Runs in every case, so the splash page closes even when no statistics are committed.
		OpenStreamAppActivity.closeSplashPage(true);

	}
}
