/*
 * Launches a stream app picked by an appid that comes from the launching intent: an "appid" extra,
 * a shortcut marker file, manifest metadata, or rules applied to the intent data. It settles test
 * versus release mode through dialogs, then either starts the locally cached app, applying any
 * pending update first, or shows a splash page while a bound download service fetches the app.
 * Control enters through onCreate_StreamApp or onNewIntent_StreamApp and runs through initAppId,
 * then checkStreamApp or initMainActivity, then startAppWithUpdateCheck or one of the
 * startApplicationUnStoreup overloads. These share mStreamAppManager, which the first initAppId
 * call must set before any other path uses it, along with mServiceOperator, bHasAppList, the
 * static latest instance and three scheme flags read by the test dialog.
 */
package io.dcloud.appstream;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.CheckBox;

import com.nostra13.dcloudimageloader.core.ImageLoader;

import io.dcloud.common.adapter.util.AndroidResources;
import io.dcloud.common.adapter.util.DeviceInfo;
import io.dcloud.common.adapter.util.InvokeExecutorHelper;
import io.dcloud.common.adapter.util.Logger;
import io.dcloud.common.adapter.util.PermissionUtil;
import io.dcloud.common.adapter.util.PlatformUtil;
import io.dcloud.common.constant.DataInterface;
import io.dcloud.common.constant.StringConst;
import io.dcloud.common.util.BaseInfo;
import io.dcloud.common.util.DialogUtil;
import io.dcloud.common.util.ImageLoaderUtil;
import io.dcloud.common.util.NetTool;
import io.dcloud.common.util.PdrUtil;
import io.dcloud.common.util.TestUtil;
import io.dcloud.streamdownload.AppStreamUpdateManager;
import io.dcloud.streamdownload.utils.AppStreamUtils;
import io.src.dcloud.adapter.DCloudAdapterUtil;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 有appid的流应用Activity
 */
public class OpenStreamAppActivity extends StreamAppMainActivity implements StreamAppManager.StreamAppManagerCallBack {
    /**
     * Built from StreamAppMainActivity's simple name, not from this class's name.
     */
    public static final String TAG=StreamAppMainActivity.class.getSimpleName();
    private static StreamAppMainActivity sActivityInstance = null;
    public static boolean isMyListRuning = false;

    /**
     * The three scheme flags are reset to false in onCreate and onDestroy. Only showTestDialog
     * reads them: cancel runs the matching remove hook and confirm runs the matching handle hook,
     * and each flag is cleared once it has been acted on.
     */
    public boolean isCommonDataNotInitStreamBaseNotStartFirstStartAppFromScheme = false;

    public boolean isCommonDataNotInitStreamBaseNotStartNotFirstStartAppFromScheme = false;

    public boolean isCommonDataIsInitStreamBaseNotStartStartAppFromScheme = false;

    public ArrayList<String> mDwIconUrl = null;

    /**
     * tryDownloadApp dismisses this alert and sets it to null before starting a retry.
     */
    public AlertDialog mErrorAlert = null;

    private HashMap<String, Integer> mAppIndexMap = new HashMap<>();

    public int mDiscoveryDataCurrentPage = -1;

    public int mDiscoveryDataLastPage = -1;

    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
        }
    };

    boolean mInitialized = false;

    /**
     * Calls the superclass onCreate directly, which skips this class's onCreate override and its
     * reset of the scheme flags.
     */
    @Override
    protected void onCreate_Super(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
    }
    @Override
    protected void onCreate_StreamApp(Bundle savedInstanceState) {
        Log.i("Main_Tag", "onCreate_StreamApp");
        // The grant callback may run later, so initPath and initLogger are also called
        // unconditionally below. A denial finishes the activity.
        PermissionUtil.usePermission(this, false, "STORAGE", new PermissionUtil.Request() {
            @Override
            public void onGranted(String permission) {
                DeviceInfo.initPath(that);
                Logger.initLogger(that);
            }

            @Override
            public void onDenied(String permission) {
                finish();
            }
        });
        StreamAppHelper.logTimestamp("OnCreate");
        AndroidResources.initAndroidResources(that);
        BaseInfo.parseControl(null, null);
        Log.i("version",BaseInfo.sBaseVersion);
        DeviceInfo.initPath(that);
        Logger.initLogger(that);

        // Static reference to the latest instance, cleared when it is destroyed. Dialog handlers and
        // closeSplashPage act through it, not through this.
        sActivityInstance = this;

        // getIntent returns the activity's stored Intent object, so the extras that
        // handleShortCutIntent adds below can be read through this reference when initAppId runs.
        Intent undealtWithIntent = that.getIntent();
        that.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);//先默认设置竖屏
        InvokeExecutorHelper.QHPushHelper.invoke("create", new Class[]{Context.class}, that);

        // 流应用Activity设置背景全透明
        that.getWindow().setFormat(android.graphics.PixelFormat.TRANSLUCENT);//透明度处理
        initImageLoaders();
        //处理快捷方式点击逻辑
        handleShortCutIntent();

        // isFirst is true, so initAppId creates or reuses the StreamAppManager and registers this
        // activity as its callback.
        initAppId(undealtWithIntent,true);
    }

    /**
     * The appid starts as the manifest "Subentry_appid" value. If the marker file exists, its JSON
     * overrides that appid, and the file is deleted only when the appid is non-empty, so one file
     * drives at most one launch. A JSON with no "appid" makes getString throw, which the catch
     * swallows, and the intent keeps only what it already had. Example:
     * {"appid":"A1","shortCut":true} sets appid=A1, from_short_cut_start=true and
     * short_cut_appid=A1.
     */
    private void handleShortCutIntent() {
        try {
            String subentryAppId = AndroidResources.getMetaValue("Subentry_appid");
            //读取并删除快捷方式提示文件
            String fPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/io.dcloud.streamapp/documents/.5eff3dce-a029-4174-95c7-c6be0ca600cb";
            File sf = new File(fPath);
            if (sf.exists()) {
                FileInputStream in = new FileInputStream(sf);
                // available() is taken as the whole file length, and a single read fills the
                // buffer.
                byte[] data = new byte[in.available()];
                in.read(data);
                String d = new String(data, "UTF-8");
                in.close();
                JSONObject json = new JSONObject(d);
                subentryAppId = json.getString("appid");
                boolean isAppboxAdd = json.optBoolean("shortCut", false);

                //如果appid不为空则进行删除处理
                if (!TextUtils.isEmpty(subentryAppId)) {
                    sf.delete();
                    that.getIntent().putExtra("appid", subentryAppId);
                    if (isAppboxAdd) {
                        that.getIntent().putExtra("from_short_cut_start", true);
                        that.getIntent().putExtra("short_cut_appid", subentryAppId);
                    }
                }
            }

            //判断是否由Subentry入口启动
            if (!TextUtils.isEmpty(subentryAppId) && that.getComponentName().getClassName().equals(getPackageName() + ".Subentry")) {
                that.getIntent().putExtra("from_short_cut_start", true);
                that.getIntent().putExtra("short_cut_appid", subentryAppId);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 初始化appid
     *
     * @param undealtWithIntent
     */
    protected void initAppId(Intent undealtWithIntent, boolean isFirst) {
        // A shortcut start takes short_cut_appid instead of the "appid" extra and tags the intent
        // with __start_from__ = 2. That tag is read later as the launch source.
        boolean isFromShortCut = undealtWithIntent.getBooleanExtra("from_short_cut_start", false);
        String appId = undealtWithIntent.getStringExtra("appid");
        if (isFromShortCut) {
            appId = undealtWithIntent.getStringExtra("short_cut_appid");
            undealtWithIntent.putExtra("__start_from__", 2);
        }
        //解析规则是否配置了appid
        if (appId == null && undealtWithIntent.getData() != null) {
            appId = StreamAppHelper.resolveAppIdFromIntent(undealtWithIntent);
            if (!isFirst && !TextUtils.isEmpty(appId)) {
                StreamAppManager.recordSpecialApp(StreamAppManager.sSpecialAppRecords, appId);
            }
        }
        if (isFirst) {
            // The manager is a shared instance. A later activity reuses it and only rebinds its
            // context, so state kept in the manager outlives this activity.
            if (StreamAppManager.getInstance() == null) {
                mStreamAppManager = new StreamAppManager(this, StringConst.STREAMAPP_KEY_ROOTPATH, BaseInfo.isStreamApp(that));
            } else {
                mStreamAppManager = StreamAppManager.getInstance();
                mStreamAppManager.setCurrentContext(this);
            }
            mStreamAppManager.registerStreamAppManagerCallBack(this);
        }
        // A first launch with an appid switches off app-list mode. That changes the branches in
        // initMainActivity and lets closeSplashPage finish this activity.
        if (isFirst && (!TextUtils.isEmpty(appId))) {
            bHasAppList = false;
        }
        if (!TextUtils.isEmpty(appId)) {
            collectStartupStats(that, appId);
        }
        //是否检查流应用
        if (!isFromShortCut && !TextUtils.isEmpty(appId)) {
            checkStreamApp(undealtWithIntent.getBooleanExtra("__am", BaseInfo.checkTestOpenFile()),
                    appId, undealtWithIntent, true);
        } else if (isFromShortCut && !TextUtils.isEmpty(appId)) {
            if (BaseInfo.checkAppIsTest(appId)) {
                BaseInfo.sAppIsTests.put(appId, "__am=t");
            }
            initMainActivity(undealtWithIntent, appId, false);
        } else {
            initMainActivity(undealtWithIntent, appId, false);
        }

    }

    //图片异步加载

    private ImageLoader imageLoader;

    /**
     * Both loader configurations are initialised before the shared ImageLoader instance is
     * fetched.
     */
    private void initImageLoaders() {

        ImageLoaderUtil.initImageLoader(that);

        ImageLoaderUtil.initImageLoaderL(that);

        imageLoader = ImageLoader.getInstance();

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The scheme flags are cleared before the superclass onCreate runs, so a new instance
        // never starts with stale values.
        isCommonDataNotInitStreamBaseNotStartFirstStartAppFromScheme = false;

        isCommonDataNotInitStreamBaseNotStartNotFirstStartAppFromScheme = false;

        isCommonDataIsInitStreamBaseNotStartStartAppFromScheme = false;
        super.onCreate(savedInstanceState);

    }

    /**
     * 启动数据收集
     *
     * @param context
     * @param appid
     */
    @Override
    void collectStartupStats(Context context, final String appid) {

        // Fire-and-forget on a background thread. The intent is read when the thread runs, not
        // when the method is called, and any network failure is only printed.
        new Thread() {
            public void run() {
                Intent intent = OpenStreamAppActivity.this.getIntent();
                String pullType = DataInterface.getStreamappFrom(intent);
                // Request shape: base service URL + "collect/startup?s=0&" + query parameters
                // built from the context, the appid, the launch type and the pull source.
                String serverUrl = StringConst.STREAMAPP_KEY_BASESERVICEURL() + "collect/startup?s=0&" + DataInterface.getUrlBaseData(context, appid, BaseInfo.getLaunchType(intent), pullType);
                try {
                    NetTool.httpGet(serverUrl);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    @Override
    protected void initMainActivity(Intent intent, String appId, boolean isPendingRemove) {
        boolean startFirstWeb = intent.getBooleanExtra("__start_first_web__", false);
        String firstUrl = intent.getStringExtra("__first_web_url__");

        // A cached app (moveAppToCache true) is started at once and the method returns. An
        // uncached app in app-list mode goes through startApplicationUnStoreup. Every other case,
        // including an empty appId, falls through to the service setup and splash below.
        if (!PdrUtil.isEmpty(appId)) {

            pointStreamApp(appId);
            if (StreamAppHelper.moveAppToCache(appId)) {
                if (getIntent().hasExtra("rules_msg")) {
                    StartRulesUrlWebapp(appId);
                } else {
                    //流应用启动，检查是否需要更新
                    boolean newConnection = startAppWithUpdateCheck(appId, startFirstWeb, firstUrl);
                    StreamAppHelper.logTimestamp("no applist StartApp By ID:" + appId);
                    // The activity stays only when startAppWithUpdateCheck bound a new
                    // download-service connection in this call. Otherwise it finishes right after
                    // launching. When the intent's __start_from__ equals 6, the task is instead
                    // moved back with no transition animation.
                    if (false == newConnection) {
                        finish();
                    } else if (6 == intent.getIntExtra("__start_from__", -1)) {
                        moveTaskToBack(false);
                        overridePendingTransition(0, 0);
                    }
                }
                return;
            } else {
                InvokeExecutorHelper.QHPushHelper.invoke("statisticStreamApp", appId);

                if (bHasAppList) {
                    // In app-list mode an existing operator is kept, so its appId and
                    // pendingRemove are not overwritten here.
                    if (null == mServiceOperator) {
                        mServiceOperator = new StreamAppServiceOperator();
                        if (appId != null) {
                            StreamAppManager.sCurrentAppId = appId;
                            mServiceOperator.appId = appId;
                            mServiceOperator.pendingRemove = isPendingRemove;
                        }
                        Intent i = new Intent(that, DCloudAdapterUtil.getDownloadServiceClass());
                        startService(i);
                        bindService(i, mServiceOperator, 0);
                        mServiceOperator.register(this);
                    }
                    startApplicationUnStoreup(appId);
                    return;
                }
            }
        }
        // With no app list, a fresh operator is created on every call, replacing any existing one,
        // which is unbound first. With an app list, one is made only if absent.
        if (!bHasAppList) {
            if (mServiceOperator != null) {
                mServiceOperator.unregister();
            }
            mServiceOperator = new StreamAppServiceOperator();
            if (appId != null) {
                StreamAppManager.sCurrentAppId = appId;
                mServiceOperator.appId = appId;
                mServiceOperator.pendingRemove = isPendingRemove;
            }
            Intent i = new Intent(that, DCloudAdapterUtil.getDownloadServiceClass());
            startService(i);
            bindService(i, mServiceOperator, 0);
            mServiceOperator.register(this);
        } else {
            if (null == mServiceOperator) {
                mServiceOperator = new StreamAppServiceOperator();
                Intent i = new Intent(that, DCloudAdapterUtil.getDownloadServiceClass());
                startService(i);
                bindService(i, mServiceOperator, 0);
                mServiceOperator.register(this);
            }
        }

        // Only outside app-list mode is something shown. rules_msg handling wins if
        // StartRulesUrlWebapp returns true. Otherwise the first web app opens without a splash
        // when __start_first_web__ is set, and the splash page is shown when it is not.
        if (!bHasAppList) {
            if (getIntent().hasExtra("rules_msg")) {
                if (StartRulesUrlWebapp(appId))
                    return;
            }
            if (startFirstWeb) {//直接启动第一个webapp不显示启动页面
                mStreamAppManager.startFirstWebappNoSplash(appId, firstUrl);
            } else
                showSplashPage(appId);
        }
    }

    @Override
    protected void initDaemonService() {
        //不拉起守护进程
    }

    /**
     * iapp流页面上报数据
     */
    @Override
    public void pointStreamApp(String appid) {
        // Runs only when stream-app statistics are enabled, and each point-time slot is created on
        // first use. Apps without the "download_completed" status get fresh timestamps and a start
        // counter that always gets saved. Apps with that status have their counter bumped only if
        // one is already stored.
        if (BaseInfo.useStreamAppStatistic(that)) {
            if (!TestUtil.PointTime.hasPointTime(TestUtil.STREAM_APP_POINT)) {
                TestUtil.PointTime.createPointTime(TestUtil.STREAM_APP_POINT, 7);
            }
            int times = 1;
            if (!TestUtil.PointTime.hasStreamAppStatus(that, appid, "download_completed")) {
                if (!TestUtil.PointTime.hasPointTime("stream_app_cache_pages")) {
                    TestUtil.PointTime.createPointTime("stream_app_cache_pages", 3);
                }
                TestUtil.PointTime.getPointTime("stream_app_cache_pages").point(0, System.currentTimeMillis());
                if (!TestUtil.PointTime.hasPointTime("stream_app_start_times_activate")) {
                    TestUtil.PointTime.createPointTime("stream_app_start_times_activate", 1);
                }
                TestUtil.PointTime.getPointTime("stream_app_start_times_activate").point(0, System.currentTimeMillis());
                if (!TestUtil.PointTime.hasPointTime("stream_app_completed")) {
                    TestUtil.PointTime.createPointTime("stream_app_completed", 3);
                }
                TestUtil.PointTime.getPointTime("stream_app_completed").point(0, System.currentTimeMillis());
                String sTime = TestUtil.PointTime.getData(that, appid, "stream_app_start_times");
                // Counter trace: nothing stored saves "1", and a stored "4" saves "5". A
                // non-numeric value makes parseInt throw before assignment, so times stays 1 and
                // "1" is saved.
                if (!TextUtils.isEmpty(sTime)) {
                    try {
                        times = Integer.parseInt(sTime);
                        times += 1;
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }

                }
                TestUtil.PointTime.saveData(that, appid, "stream_app_start_times", "" + times);
            } else {
                // For downloaded apps an absent counter is left absent. It is not started at 1.
                String sTime = TestUtil.PointTime.getData(that, appid, "stream_app_start_times");
                if (!TextUtils.isEmpty(sTime)) {
                    try {
                        times = Integer.parseInt(sTime);
                        times += 1;
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                    TestUtil.PointTime.saveData(that, appid, "stream_app_start_times", "" + times);
                }
            }
        }
    }

    /**
     * 流应用启动，检查是否需要更新步聚：
     * 1.获取流应用具体信息
     * 2.查看是否含有更新需要更新的字段
     * 2.1 已经下载完成
     * 2.1.1 更新流应用
     * 2.1.2 启动流应用
     * 2.2 未下载完成
     * 2.2.1 若未下载完成，开启下载并转跳到splash启动页面
     * 3.若无需要更新的字段
     * 3.1 直接启动流应用
     *
     * @return 新建下载服务连接时返回true
     */
    private boolean startAppWithUpdateCheck(String appId, boolean startFirstWeb, String firstUrl) {

        StreamAppInfo softwareAppInfo = mStreamAppManager.getAppAllByAppid(appId);
        boolean newConnection = false;

        SharedPreferences bundle = PlatformUtil.getOrCreateBundle("pdr");
        // Update state lives in the "pdr" bundle under two keys: <appId>_smart_update_need_update
        // (any non-empty value means an update is pending) and <appId>_smart_update_packge_success
        // (true once the update package is complete).
        String needUpdateFlag = bundle.getString(appId + "_smart_update_need_update", null);

        if (!TextUtils.isEmpty(needUpdateFlag)) {//有更新标记
            boolean flag = bundle.getBoolean(appId + "_smart_update_packge_success", false);

            if (!flag) {//下载未完成
                Logger.i("update", "\u5b58\u5728\u9700\u8981\u66f4\u65b0\u72b6\u6001\u6807\u8bb0 \u66f4\u65b0\u5305\u6ca1\u6709\u4e0b\u8f7d\u5b8c\u6210");

                //3.更新没有下载完成
                if (null == mServiceOperator) {
                    newConnection = true;
                    mServiceOperator = new StreamAppServiceOperator();
                    if (appId != null) {
                        StreamAppManager.sCurrentAppId = appId;
                        mServiceOperator.appId = appId;
                        mServiceOperator.pendingRemove = true;
                    }
                    Intent i = new Intent(that, DCloudAdapterUtil.getDownloadServiceClass());
                    startService(i);
                    bindService(i, mServiceOperator, 0);
                    mServiceOperator.register(this);
                    if (startFirstWeb) {
                        mStreamAppManager.startFirstWebappNoSplash(appId, firstUrl);
                    } else {
                        showSplashPage(appId);
                    }
                } else {
                    // With an operator already bound, any status other than 1 is handled as
                    // incomplete. The old task and the renamed installed copy are removed, the
                    // record is marked status 2, and the download restarts.
                    int status = AppStreamUtils.checkAppStatus(appId);
                    //如果应用未下载完毕
                    if (1 != status) {
                        Logger.i("update", "\u6d41\u5e94\u7528\u6ca1\u6709\u4e0b\u8f7d\u5b8c\u6210\uff0c\u9700\u5220\u9664\u4e4b\u524d\u7684\u5e94\u7528\uff0c\u91cd\u65b0\u4e0b\u8f7d");
                        mServiceOperator.removeAppTask(appId);
                        if (softwareAppInfo != null) {
                            softwareAppInfo.status = 2;
                        }
                        AppStreamUtils.removeInstalledApplication(mStreamAppManager.renameInstalledApplication(appId));
                        mServiceOperator.startDownload(appId);
                        if (startFirstWeb) {
                            mStreamAppManager.startFirstWebappNoSplash(appId, firstUrl);
                        } else {
                            showSplashPage(appId);
                        }
                    } else { //流应用下载完成 直接启动流应用
                        if (startFirstWeb) {
                            mStreamAppManager.startFirstWebappNoSplash(appId, firstUrl);
                        } else {
                            mStreamAppManager.startStreamApp(appId, false);
                        }
                    }
                }

            } else {//下载完成
                Logger.i("update", "\u5b58\u5728\u9700\u8981\u66f4\u65b0\u72b6\u6001\u6807\u8bb0 \u66f4\u65b0\u5305\u4e0b\u8f7d\u5b8c\u6210");
                //2.更新已经下载完成
                //更新流应用
                AppStreamUpdateManager.implementUpdate(appId);
                //清除更新标记
                PlatformUtil.removeBundleData("pdr", appId + "_smart_update_need_update");
                PlatformUtil.removeBundleData("pdr", appId + "_smart_update_packge_success");
                //更新完后启动流应用
                if (startFirstWeb) {
                    mStreamAppManager.startFirstWebappNoSplash(appId, firstUrl);
                } else {
                    mStreamAppManager.startStreamApp(appId, false);
                }
                // startCount grows only on paths that start the app directly, never on download
                // paths.
                if (softwareAppInfo != null) {
                    softwareAppInfo.startCount++;
                }
            }
        } else {//1. 直接启动当前流应用

            if (startFirstWeb) {
                mStreamAppManager.startFirstWebappNoSplash(appId, firstUrl);
            } else {
                mStreamAppManager.startStreamApp(appId, false);
            }
            if (softwareAppInfo != null) {
                softwareAppInfo.startCount++;
            }
        }
        return newConnection;
    }

    /**
     * 移除下载任务
     *
     * @param nAppid 流应用的唯一字段
     */
    @Override
    public void removeDownloadAppTaskByID(String nAppid) {
        // Does nothing when no download-service connection exists yet.
        if (mServiceOperator != null) {
            mServiceOperator.removeAppTask(nAppid);
        }
    }

    @Override
    public void onAppInstalled(StreamAppInfo softwareAppInfo) {
    }

    @Override
    public boolean checkStreamApp(final boolean nIsTestApp, final String nAppid, final Intent intent, final boolean nIsEntryOpenFromOut) {
        // A true return lets the caller continue launching. A false return means a dialog is up
        // and its buttons will continue the launch later. The test/release mismatch is checked
        // only for an app already in the cache.
        boolean hasApp = StreamAppHelper.moveAppToCache(nAppid);
        if (hasApp) {
            StreamAppInfo softwareAppInfo = mStreamAppManager.getAppAllByAppid(nAppid);

            final String appName = (softwareAppInfo == null ? "" : softwareAppInfo.appName);

            final boolean bAppIsTest = BaseInfo.checkAppIsTest(nAppid);

            //应用正式版与测试版要切换
            if (bAppIsTest && !nIsTestApp || !bAppIsTest && nIsTestApp) {
                // The prompt record is reset before the dialog, and both buttons later write
                // "popped" back to it.
                PlatformUtil.removeBundleData("pdr", "test_runing" + nAppid);
                AlertDialog.Builder builder = DialogUtil.initDialogTheme(that);
                if (bAppIsTest) {
                    builder.setMessage("\u5f53\u524d\u4f7f\u7528\u6d4b\u8bd5\u7248\uff0c\u662f\u5426\u5207\u6362\u5230\u6b63\u5f0f\u7248\uff1f");
                } else {
                    builder.setMessage("\u5f53\u524d\u4f7f\u7528\u6b63\u5f0f\u7248\uff0c\u662f\u5426\u5207\u6362\u5230\u6d4b\u8bd5\u7248\uff08\u5e94\u7528\u672a\u7ecf\u5ba1\u6838\uff0c\u53ef\u80fd\u5b58\u5728\u5b89\u5168\u9690\u60a3\uff09\uff1f");
                }
                builder.setPositiveButton("\u786e\u5b9a", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Confirming deletes the cached app through the static latest instance, so
                        // the requested mode is downloaded fresh. The relaunch passes
                        // pendingRemove true on the initMainActivity route.
                        AppStreamUtils.deleteAppStream(sActivityInstance, sActivityInstance.that, mStreamAppManager, nAppid, appName, true);
                        BaseInfo.sAppIsTests.remove(nAppid);
                        PlatformUtil.setBundleData("pdr", "test_runing" + nAppid, "popped");
                        if (nIsTestApp) {
                            BaseInfo.createAppTestFile(nAppid);
                            BaseInfo.sAppIsTests.put(nAppid, "__am=t");
                        }
                        if (nIsEntryOpenFromOut && intent != null) {
                            initMainActivity(intent, nAppid, true);
                        } else {
                            startApplicationUnStoreup(nAppid, intent);
                        }
                    }
                });
                builder.setNegativeButton("\u53d6\u6d88", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        PlatformUtil.setBundleData("pdr", "test_runing" + nAppid, "popped");
                        // Cancelling keeps the installed version and reapplies test mode only if
                        // it was already active.
                        if (bAppIsTest) {
                            BaseInfo.createAppTestFile(nAppid);
                            BaseInfo.sAppIsTests.put(nAppid, "__am=t");
                        }
                        if (nIsEntryOpenFromOut && intent != null) {
                            initMainActivity(intent, nAppid, false);
                        } else {
                            startApplicationUnStoreup(nAppid, intent);
                        }
                    }
                });
                Dialog dialog = builder.create();
                dialog.setCanceledOnTouchOutside(false);
                dialog.show();
                return false;
            }
        }
        if (nIsTestApp) {
            BaseInfo.createAppTestFile(nAppid);
            BaseInfo.sAppIsTests.put(nAppid, "__am=t");
            // The test-version warning appears only for an app not yet cached whose prompt record
            // in the bundle is still empty.
            if (TextUtils.isEmpty(PlatformUtil.getBundleData("pdr", "test_runing" + nAppid)) && !hasApp) {// 测试版
                showTestDialog(nAppid, intent, nIsEntryOpenFromOut);
                return false;
            }
        }
        // With a null intent nothing is launched here. The caller,
        // startApplicationUnStoreup(String, boolean), does that after a true return.
        if (nIsEntryOpenFromOut && intent != null) {
            initMainActivity(intent, nAppid, false);// 正式版
        }
        return true;
    }

    @Override
    public void showTestDialog(final String nAppid, final Intent intent, final boolean nIsEntryOpenFromOut) {
        // Built with an inline checkbox. Only negative and positive buttons are attached, so the
        // neutral case is never reached through this dialog.
        final AlertDialog dialog = DialogUtil.initDialogTheme(that).create();
        dialog.setCanceledOnTouchOutside(false);
        final CheckBox checkBox = new CheckBox(that);
        checkBox.setText("\u4fe1\u4efb\u6b64\u5e94\u7528\uff0c\u4e0d\u518d\u63d0\u793a");
        checkBox.setTextColor(Color.RED);
        dialog.setMessage("\u5f53\u524d\u5e94\u7528\u4e3a\u5f00\u53d1\u8005\u6d4b\u8bd5\u7248\u672c\uff0c\u672a\u7ecf\u5ba1\u6838\uff0c\u53ef\u80fd\u5b58\u5728\u5b89\u5168\u9690\u60a3");
        dialog.setView(checkBox, StreamAppHelper.dipToPx(that, 20), 0, 0, 0);
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface v, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE://取消
                        dialog.cancel();
                        dialog.dismiss();
                        // Cancel clears the recorded special apps, runs the remove hook for each
                        // scheme flag that is set, and finishes the activity only when an intent
                        // was passed in.
                        StreamAppManager.removeAllRecordSpecialApp();
                        if (isCommonDataNotInitStreamBaseNotStartFirstStartAppFromScheme) {
                            isCommonDataNotInitStreamBaseNotStartFirstStartAppFromScheme = false;
                            removeFirstStartFromSchemeUnInitedCommonData();
                        }
                        if (isCommonDataNotInitStreamBaseNotStartNotFirstStartAppFromScheme) {
                            isCommonDataNotInitStreamBaseNotStartNotFirstStartAppFromScheme = false;
                            removeNotFirstStartFromSchemeUnInitedCommonData(nAppid);
                        }
                        isCommonDataIsInitStreamBaseNotStartStartAppFromScheme = false;
                        if (intent != null) {
                            finish();
                        }
                        break;
                    case DialogInterface.BUTTON_NEUTRAL:
                        break;
                    case DialogInterface.BUTTON_POSITIVE: {//确定
                        if (isCommonDataNotInitStreamBaseNotStartNotFirstStartAppFromScheme) {
                            handleCommonDataNotInitStreamBaseNotStartNotFirstStartAppFromScheme(nAppid);
                            isCommonDataNotInitStreamBaseNotStartNotFirstStartAppFromScheme = false;
                        }
                        if (isCommonDataNotInitStreamBaseNotStartFirstStartAppFromScheme) {
                            isCommonDataNotInitStreamBaseNotStartFirstStartAppFromScheme = false;
                            handleCommonDataNotInitStreamBaseNotStartFirstStartAppFromScheme(nAppid);
                        }
                        if (isCommonDataIsInitStreamBaseNotStartStartAppFromScheme) {
                            handleCommonDataIsInitStreamBaseNotStartStartAppFromScheme(nAppid);
                            isCommonDataIsInitStreamBaseNotStartStartAppFromScheme = false;
                        }
                        // Confirm stores "popped", which the ticked checkbox replaces with
                        // "__am=t". checkStreamApp shows this dialog only while the stored value
                        // is empty.
                        PlatformUtil.setBundleData("pdr", "test_runing" + nAppid, "popped");
                        if (checkBox.isChecked()) {
                            PlatformUtil.setBundleData("pdr", "test_runing" + nAppid, "__am=t");
                        }
                        if (nIsEntryOpenFromOut && intent != null) {
                            initMainActivity(intent, nAppid, false);
                        } else {
                            startApplicationUnStoreup(nAppid, intent);
                        }
                        dialog.dismiss();
                    }
                    break;
                }
            }
        };
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getResources().getString(android.R.string.cancel), clickListener);
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, getResources().getString(android.R.string.ok), clickListener);
        dialog.show();
    }

    /**
     * 从scheme跳入 并且测试版中无此appid ,app并未初始化，并且放弃拉起应用，主动释放Activity数据
     */
    public void removeNotFirstStartFromSchemeUnInitedCommonData(String appid) {
    }

    /**
     * 从scheme跳入 并且测试版中无此appid ,app并未初始化，并且放弃拉起应用，主动释放Activity数据
     */
    public void removeFirstStartFromSchemeUnInitedCommonData() {
    }

    /**
     * Like the two remove hooks above, the three handle hooks have empty bodies here.
     * showTestDialog calls each one when its matching flag is set, so a subclass can override
     * them.
     */
    public void handleCommonDataIsInitStreamBaseNotStartStartAppFromScheme(
            String nAppid) {
    }

    public void handleCommonDataNotInitStreamBaseNotStartFirstStartAppFromScheme(
            String nAppid) {
    }

    public void handleCommonDataNotInitStreamBaseNotStartNotFirstStartAppFromScheme(
            String nAppid) {
    }

    @Override
    public void startApplicationUnStoreup(String nAppid, boolean checkTest) {
        // checkStreamApp is given a null intent, so it never launches by itself. When it returns
        // false, its dialog buttons finish the launch through startApplicationUnStoreup(nAppid,
        // null).
        if (checkStreamApp(checkTest, nAppid, null, true))
            startApplicationUnStoreup(nAppid);
    }

    @Override
    public void startApplicationUnStoreup(String nAppid) {
        collectStartupStats(that, nAppid);
        if (BaseInfo.checkAppIsTest(nAppid)) {
            BaseInfo.sAppIsTests.put(nAppid, "__am=t");
        }
        // There are three cases. A cached app with no info record triggers a rescan of <base
        // root>apps/ and then starts. No record and no cache shows the splash and downloads, if an
        // operator exists. With a record, the app starts through the update check when cached, and
        // otherwise shows the splash and downloads with status 2.
        boolean hasApp = StreamAppHelper.moveAppToCache(nAppid);
        StreamAppManager.sCurrentAppId = nAppid;
        StreamAppInfo appInfo = mStreamAppManager.getAppAllByAppid(nAppid);
        if (hasApp && appInfo == null) {
            String target = DeviceInfo.sBaseFsRootPath + "apps/";
            mStreamAppManager.checkSDStreamapps(target);
            mStreamAppManager.startStreamApp(nAppid, false);
        } else if (appInfo == null) {
            showSplashPage(nAppid);
            if (mServiceOperator != null) {
                mServiceOperator.startDownload(nAppid);
            }
        } else {
            appInfo.lastStartTime = System.currentTimeMillis();

            pointStreamApp(nAppid);
            if (!hasApp) {
                Log.d("download_manager", "stream_act startApplicationUnStoreup nAppid=" + nAppid);
                TestUtil.record(TestUtil.START_STREAM_APP, "stream_act startApplicationUnStoreup " + nAppid);
                showSplashPage(nAppid);
                appInfo.status = 2;
                mServiceOperator.startDownload(nAppid);
            } else {
                appInfo.status = 3;
                // The boolean from startAppWithUpdateCheck is ignored here, so the activity is not
                // finished on this path.
                startAppWithUpdateCheck(nAppid, false, null);
            }
        }
    }

    @Override
    public void startApplicationUnStoreup(String nAppid, Intent intent) {
        if (BaseInfo.checkAppIsTest(nAppid)) {
            BaseInfo.sAppIsTests.put(nAppid, "__am=t");
        }
        String firstUrl = null;
        boolean startFirstWeb = false;
        // With a null intent, both the first-web flag and its URL stay unset, so the splash page
        // is used.
        if (intent != null) {
            startFirstWeb = intent.getBooleanExtra("__start_first_web__", false);
            firstUrl = intent.getStringExtra("__first_web_url__");
        }
        StreamAppManager.sCurrentAppId = nAppid;
        boolean hasApp = StreamAppHelper.moveAppToCache(nAppid);
        StreamAppInfo appInfo = mStreamAppManager.getAppAllByAppid(nAppid);
        if (appInfo == null) {
            if (startFirstWeb) {
                mStreamAppManager.startFirstWebappNoSplash(nAppid, firstUrl);
            } else {
                showSplashPage(nAppid);
            }
            mServiceOperator.startDownload(nAppid);
        } else {
            appInfo.lastStartTime = System.currentTimeMillis();
            pointStreamApp(nAppid);
            // Status 3 together with a cached copy is the only combination that launches directly.
            // Any other combination marks status 2 and downloads again.
            if ((appInfo.status == 3 && hasApp)) {
                startAppWithUpdateCheck(nAppid, startFirstWeb, firstUrl);
            } else {
                Log.d("download_manager", "stream_act startApplicationUnStoreup nAppid=" + nAppid);
                TestUtil.record(TestUtil.START_STREAM_APP, "stream_act startApplicationUnStoreup " + nAppid);
                if (startFirstWeb) {
                    mStreamAppManager.startFirstWebappNoSplash(nAppid, firstUrl);
                } else {
                    showSplashPage(nAppid);
                }
                appInfo.status = 2;
                mServiceOperator.startDownload(nAppid);
            }
        }
    }


    /**
     * FEATURE_NEW_INTENT
     */
    @Override
    protected void onNewIntent_Super(Intent intent) {}
    @Override
    protected void onNewIntent_StreamApp(Intent intent) {
        StreamAppHelper.logTimestamp("onNewIntent-- ");
        //重新setIntent，否则getIntent返回的还是第一个intent
        setIntent(intent);
        // isFirst false keeps the existing manager and callback registration, leaves bHasAppList
        // unchanged, and records appids resolved by rules as special apps. handleShortCutIntent is
        // not run again for new intents.
        initAppId(intent, false);
    }

    @Override
    public void onNewIntentImpl(Intent intent) {
        super.onNewIntentImpl(intent);
    }

    /**
     * Lookup order: the "appid" extra, then short_cut_appid only when from_short_cut_start is
     * true, then StreamAppHelper.getAppIdFromIntent on the intent data. It returns null if all of
     * them are empty. initAppId instead prefers the shortcut appid and uses
     * resolveAppIdFromIntent.
     */
    public String getAppId4IntentF(Intent intent) {
        String appid = null;
        if (intent != null) {
            if (intent.hasExtra("appid")) {
                appid = intent.getStringExtra("appid");
            }
        }
        if (!TextUtils.isEmpty(appid)) {
            return appid;
        }

        if (intent != null) {//shortcut
            if (intent.hasExtra("from_short_cut_start") && intent.getBooleanExtra("from_short_cut_start", false)) {
                if (intent.hasExtra("short_cut_appid")) {
                    appid = intent.getStringExtra("short_cut_appid");
                }
            }
        }
        if (!TextUtils.isEmpty(appid)) {
            return appid;
        }

        if (intent != null) {
            if (intent.getData() != null) {
                appid = StreamAppHelper.getAppIdFromIntent(intent);
            }
        }
        if (!TextUtils.isEmpty(appid)) {
            return appid;
        }
        return null;
    }

    /**
     * 显示启动页面
     *
     * @param appid
     */
    private void showSplashPage(String appid) {
        // Passing bHasAppList lets the manager know whether a list activity sits behind the
        // splash.
        mStreamAppManager.startStreamappSplash(appid, null, null, bHasAppList);
        StreamAppHelper.logTimestamp("showSplashPage By Appid" + appid);
    }

    public static void closeSplashPage(boolean push) {
        // Static entry point that finishes the latest live instance only outside app-list mode, so
        // an activity hosting a list survives. It does nothing when no instance is alive.
        if (sActivityInstance != null && !sActivityInstance.bHasAppList) {
            sActivityInstance.finish();
        }
    }

    @Override
    public boolean onKeyDown_Super(int keyCode, KeyEvent event) {
        // Goes straight to the superclass handler, bypassing the back-key routing in
        // handleKeyDown.
        return super.onKeyDown(keyCode, event);
    }

    /*
     * 返回键交给onBackPressed处理，其他按键交给父类
     */
    private boolean handleKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            onBackPressed();
            // Returning true consumes the back key, so the superclass never also handles it.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Covered method
     *
     * @param keyCode
     * @param event
     * @see android.app.Activity#onKeyDown(int, android.view.KeyEvent)
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return handleKeyDown(keyCode, event);
    }

    @Override
    public void onDestroy() {

        isCommonDataNotInitStreamBaseNotStartFirstStartAppFromScheme = false;

        isCommonDataNotInitStreamBaseNotStartNotFirstStartAppFromScheme = false;

        isCommonDataIsInitStreamBaseNotStartStartAppFromScheme = false;

        // Unregister failures are swallowed so the rest of teardown still runs.
        try {
            if (mServiceOperator != null) {
                mServiceOperator.unregister();
            }
        } catch (Exception e) {

        }
        // The static reference is cleared only if it still points to this instance. That way an
        // older activity being destroyed late cannot wipe a newer one's reference.
        if (sActivityInstance == this) {
            sActivityInstance = null;
        }


        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();


    }

    public void applist_fresh() {

    }

    /**
     * These callbacks are overridden with empty bodies, so the events cause no action in this
     * activity.
     */
    @Override
    public void onNotInstalledAppStart(String appid) {

    }

    @Override
    public void onInstalledAppStart(StreamAppInfo appinfo) {
    }

    @Override
    public void installedFresh(JSONArray array) {
    }

    public void showDiscoveryRequestWaiting() {


    }

    public void requestDiscoveryDataFail() {
    }

    @Override
    protected void onDestroy_Super() {
        // Calls the superclass onDestroy directly, which skips this class's flag reset, operator
        // unregister and static cleanup.
        super.onDestroy();
    }

    /**
     * 重试下载
     *
     * @param appid
     */
    public void tryDownloadApp(String appid) {
        // The alert is dismissed and cleared first, so a second retry cannot dismiss it again.
        if (mErrorAlert != null) {
            mErrorAlert.dismiss();
            mErrorAlert = null;
        }
        // With statistics on, one retry point is recorded and the main stream-app point slot is
        // refreshed, being created when absent, before the download restarts through the bound
        // operator.
        if (BaseInfo.useStreamAppStatistic(that)) {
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
        mServiceOperator.startDownload(appid);
    }
}
