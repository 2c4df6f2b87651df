/*
 * Hosts one web app per activity inside a multi-process setup, with a bound multi-process service
 * acting as the coordinator. Most exchanges with the service are Bundles keyed by an int "FLAG".
 * They go out through a synchronous binder call, and the service can push Bundles back through the
 * client stub or through a "SERVER_SEND_BROAD_CAST" broadcast. onCreate restores any saved intent,
 * reads the app id, binds the service and registers the receiver, all before the base class
 * starts. The session for the app id opens once the connection arrives, and onDestroy ends it
 * before unbinding. The activity also owns the stream-app sidebar, the exit dialog that can offer
 * a desktop shortcut, and a soft-referenced record of dialogs that are dismissed on destroy.
 */
package io.dcloud.multiprocess.activity;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Process;
import android.os.RemoteException;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.TextView;

import com.nostra13.dcloudimageloader.core.ImageLoader;

import io.dcloud.EntryProxy;
import io.dcloud.WebAppActivity;
import io.dcloud.appstream.StreamR;
import io.dcloud.appstream.StreamAppSideBar;
import io.dcloud.common.DHInterface.IApp;
import io.dcloud.common.DHInterface.IMgr;
import io.dcloud.common.DHInterface.IWebAppRootView;
import io.dcloud.common.DHInterface.IWebview;
import io.dcloud.common.adapter.ui.AdaContainerFrameItem;
import io.dcloud.common.adapter.util.DeviceInfo;
import io.dcloud.common.adapter.util.Logger;
import io.dcloud.common.adapter.util.PlatformUtil;
import io.dcloud.common.constant.DataInterface;
import io.dcloud.common.ui.PermissionGuideWindow;
import io.dcloud.common.util.AppPermissionUtil;
import io.dcloud.common.util.BaseInfo;
import io.dcloud.common.util.DialogUtil;
import io.dcloud.common.util.FileUtil;
import io.dcloud.common.util.PdrUtil;
import io.dcloud.common.util.ShortCutUtil;
import io.dcloud.multiprocess.AppActivityMgr;
import io.dcloud.multiprocess.aidl.IMultiProcessClient;
import io.dcloud.multiprocess.aidl.IMultiProcessServer;
import io.dcloud.multiprocess.service.MultiProcessService;

import java.lang.ref.SoftReference;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * Each instance serves at most one app id, held in mCurrentAppId; intents carrying another app id
 * are filtered out by onNewIntentImpl and setIntent.
 */
public class MultiProcessBaseActivity extends WebAppActivity {

    // 当前应用的APPID
    public String mCurrentAppId;

    // 当前应用是否为第一次启动
    private boolean mFirstStart = false;

    /**
     * Created in onCreate and read when the service connects, with each id turned into a session;
     * after onDestroy it is null, which onServiceConnected checks for.
     */
    private List<String> mPendingAppIds = null;
    static class MainHandler extends Handler {
    }

    /**
     * Created in onCreate; MainHandler adds nothing to Handler.
     */
    private MainHandler mHandler = null;
    // 侧边栏,对于流应用
    public StreamAppSideBar mSideBar = null;
    // APP Core
    private IApp mApp = null;
    // 包含流应用内置权限判断中的延时任务，流应用相关
    private Runnable mPendingRunnable;
    /**
     * Null until onServiceConnected and again after a disconnect; sendMessageToServer checks it
     * and whether its binder is alive before every call.
     */
    private IMultiProcessServer mServer;
    /**
     * Passed with every outgoing message so the service can push Bundles back; the int returned to
     * the service is the result of handleServerBundle, 1 after a dashboard close and 0 otherwise.
     */
    private IMultiProcessClient mClient = new IMultiProcessClient.Stub(){

        @Override
        public int onServerSendData2Client(Bundle bundle) throws RemoteException {
            Logger.d("multi_process","MultiProcessBaseActivity.IMultiProcessNotifyClientService.onServerSendData2Client().Process.myPid()="+Process.myPid());
            Logger.d("multi_process","MultiProcessBaseActivity.IMultiProcessNotifyClientService.onServerSendData2Client().that="+that);
            // When the service calls in from another process, this runs on a binder thread, not
            // the UI thread, which is why closeSelf posts its teardown with runOnUiThread.
            return handleServerBundle(bundle);
        }
    };

    /**
     * Soft references keep the record from holding dialogs in memory on their own; the list is
     * created lazily by recordDialog and may stay null.
     */
    private List<SoftReference<Dialog>> mDialogs = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Paths and the logger are set up first because the calls that follow log and read from
        // disk.
        DeviceInfo.initPath(that);
        Logger.initLogger(that);
        // Must run before the app id is read, because it may swap in a previously saved intent
        // that carries a different "appid".
        restoreSavedIntent();
        PlatformUtil.disableWebViewMultiProcess(that);
        mPendingAppIds = Collections.synchronizedList(new ArrayList<String>());
        // Null or empty when the intent has no "appid"; later code treats empty as "no app bound
        // yet" and lets the first app id that arrives claim the activity.
        mCurrentAppId = getIntent().getStringExtra("appid");
        // Relies on mCurrentAppId, so it has to follow the line above.
        initLaunchState();
        mHandler = new MainHandler();
        Logger.d("multi_process", "MultiProcessBaseActivity.onCreate().Process.myPid()=" + Process.myPid());
        Logger.d("multi_process", "MultiProcessBaseActivity.onCreate().that=" + that);
        Logger.d("multi_process", "MultiProcessBaseActivity.onCreate().appId=" + mCurrentAppId);
        // Binding is asynchronous, so the session for this app starts in onServiceConnected and
        // not here.
        bindMultiProcessService();
        // 注册服务端发送的广播
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // 仅接收本应用(含其他进程)发送的广播
            registerReceiver(mBroadcastReceiver, new IntentFilter("SERVER_SEND_BROAD_CAST"), Context.RECEIVER_NOT_EXPORTED);
        } else {
            // Before Android 13 the receiver is registered without an export flag.
            registerReceiver(mBroadcastReceiver, new IntentFilter("SERVER_SEND_BROAD_CAST"));
        }
        // Called last so the app id, launch state, binding and receiver are all in place before
        // the base class begins starting the app.
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onRestart() {
        Logger.d("multi_process", "MultiProcessBaseActivity.onRestart().Process.myPid()=" + Process.myPid());
        Logger.d("multi_process", "MultiProcessBaseActivity.onRestart().that=" + that);
        Logger.d("multi_process", "MultiProcessBaseActivity.onRestart().mCurrentAppId=" + mCurrentAppId);
        // closeSelf removes "appid" from the intent, so the current id is written back before the
        // base restart logic reads it.
        getIntent().putExtra("appid", mCurrentAppId);
        // Sends flag 1010 with the app id; if the service is not connected, the request is
        // dropped.
        moveApp2StackTop(mCurrentAppId);
        super.onRestart();
        // After returning from elsewhere, a deferred shortcut task from the exit dialog is run
        // once, while mApp is still set.
        if (mPendingRunnable != null && mApp != null) {
            // The permission guide window is closed before the deferred shortcut task runs, and
            // the task is cleared so it runs only once.
            PermissionGuideWindow.getInstance(mApp.getActivity()).dismissWindow();
            mPendingRunnable.run();
            mPendingRunnable = null;
        }
    }

    @Override
    public void onNewIntentImpl(Intent intent) {
        Logger.d("multi_process", "MultiProcessBaseActivity.onNewIntentImpl().Process.myPid()=" + Process.myPid());
        Logger.d("multi_process", "MultiProcessBaseActivity.onNewIntentImpl().that=" + that);
        Logger.d("multi_process", "MultiProcessBaseActivity.onNewIntentImpl().appId=" + mCurrentAppId);

        // A null intent is ignored entirely.
        if (intent != null) {
            if (intent.hasExtra("appid")) {
                String intentAppId = intent.getStringExtra("appid");
                Logger.d("multi_process", "MultiProcessBaseActivity.onNewIntentImpl().intent.appIdT=" + intentAppId);
                // Same app as the one held: forwarded as usual. Example: current "A", intent "A" →
                // forwarded; current "A", intent "B" → dropped silently.
                if (!TextUtils.isEmpty(mCurrentAppId) && mCurrentAppId.equals(intentAppId)) {
                    super.onNewIntentImpl(intent);
                } else if (TextUtils.isEmpty(mCurrentAppId) && !TextUtils.isEmpty(intentAppId)) {
                    mCurrentAppId = intentAppId;
                    super.onNewIntentImpl(intent);
                }
            } else {
                // Intents without "appid" are always forwarded.
                super.onNewIntentImpl(intent);
            }
        }
    }

    @Override
    public void onResume() {
        // Repeated on every resume, in addition to onCreate.
        PlatformUtil.disableWebViewMultiProcess(that);
        Logger.d("multi_process", "MultiProcessBaseActivity.onResume().Process.myPid()=" + Process.myPid());
        Logger.d("multi_process", "MultiProcessBaseActivity.onResume().that=" + that);
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        // The sidebar sees the back press first but cannot consume it; the rest of this method
        // still runs.
        if (mSideBar != null) {
            mSideBar.onBackPressed();
        }

        // The result comes from the base class's backPressed.
        int state = backPressed();
        // 2 : 通知服务关闭流应用
        // 1 : 业务逻辑已经处理退出操作
        // 其他 : 进入默认处理程序
        if (2 == state) {
            notifyServerCloseStreamApp();
            return;
        }
        if (1 == state) {
            return;
        }
        // Without an app core (not started yet, or stopped) there is nothing to ask about.
        if (mApp == null) {
            super.onBackPressed();
            return;
        }
        // 退出时是否提示创建桌面快捷方式
        String shortcutQuit = mApp.shortcutQuit();
        if (PdrUtil.isEmpty(shortcutQuit)) {
            if (BaseInfo.isStreamApp(that)) {
                shortcutQuit = "queryOnce";
            } else {
                shortcutQuit = "none";
            }
        }
        // "queryOnce" asks only on a first start, once the web view has loaded, while no shortcut
        // exists and no splash is showing. Clearing mFirstStart makes it ask at most once per
        // activity instance.
        if (PdrUtil.isEquals(shortcutQuit, "queryOnce") && isWebViewLaunched() && !ShortCutUtil.hasShortcut(that, mApp.obtainAppName())
                && mFirstStart && !mSplashShowing) {
            mFirstStart = false;
            if (BaseInfo.isStreamApp(that)) {
                // A stored setting with "ShortCut" equal to "true" suppresses the dialog, and the
                // back press is then swallowed without closing anything.
                Object settingConfig = FileUtil.readData4Disk(that, "streamAppSettingConfig");
                if (settingConfig instanceof HashMap && "true".equals(((HashMap) settingConfig).get("ShortCut"))) {
                    return;
                }
            }
            if (null != mApp) {
                showExitGuideDialog();
                return;
            }
        }
        // "query" has the same conditions without the first-start requirement, so it can ask on
        // every back press until a shortcut exists.
        if (PdrUtil.isEquals(shortcutQuit, "query") && isWebViewLaunched() && !ShortCutUtil.hasShortcut(that, mApp.obtainAppName())
                && !mSplashShowing) {
            mFirstStart = false;
            if (BaseInfo.isStreamApp(that)) {
                Object settingConfig = FileUtil.readData4Disk(that, "streamAppSettingConfig");
                if (settingConfig instanceof HashMap && "true".equals(((HashMap) settingConfig).get("ShortCut"))) {
                    return;
                }
            }
            if (null != mApp) {
                showExitGuideDialog();
                return;
            }
        }
        // Reached when no dialog was shown, for example with "none" or when the web view has not
        // loaded yet.
        super.onBackPressed();
    }

    @Override
    public void onDestroy() {
        // App receivers are released first, and dialogs are dismissed while the window still
        // exists.
        if (mApp != null) {
            mApp.unRegisterReceiver();
        }
        dismissAllDialogs();
        Logger.d("multi_process", "MultiProcessBaseActivity.onDestroy().Process.myPid()=" + Process.myPid());
        Logger.d("multi_process", "MultiProcessBaseActivity.onDestroy().that=" + that);

        if (mSideBar != null) {
            mSideBar.destroy();
        }
        mSideBar = null;
        // Drops this app's test marker set in initLaunchState.
        BaseInfo.sAppIsTests.remove(mCurrentAppId);
        // The end-of-session message (flag 1001) is sent before unbinding, while the binding is
        // still held.
        endSession();
        unbindMultiProcessService();
        try {
            // unregisterReceiver throws IllegalArgumentException for a receiver that is not
            // registered; that is caught here so destruction continues.
            unregisterReceiver(mBroadcastReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();

        // Runs after super.onDestroy; from here on mPendingAppIds is null.
        mPendingAppIds.clear();
        mPendingAppIds = null;
        Logger.stopWriteLogToSdCardThread();
    }

    @Override
    public void setIntent(Intent newIntent) {
        // Same filter as onNewIntentImpl, except that it never adopts a new app id.
        // restoreSavedIntent calls it while mCurrentAppId is still null, so the restored intent
        // always passes.
        if (newIntent != null && newIntent.hasExtra("appid")) {
            String startedAppId = newIntent.getStringExtra("appid");
            if (TextUtils.isEmpty(mCurrentAppId) || mCurrentAppId.equals(startedAppId)) {
                super.setIntent(newIntent);
            }
        } else {
            super.setIntent(newIntent);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Every touch is shown to the sidebar first, for its own gestures, and then dispatched
        // normally whatever the sidebar did with it.
        if (mSideBar != null) {
            mSideBar.handleTouchEvent(ev);
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public void onAppStart(String appId) {
        Logger.d("multi_process", "MultiProcessBaseActivity.onAppStart().Process.myPid()=" + Process.myPid());
        Logger.d("multi_process", "MultiProcessBaseActivity.onAppStart().that=" + that);
        Logger.d("multi_process", "MultiProcessBaseActivity.onAppStart().appId=" + appId);
        super.onAppStart(appId);
    }

    @Override
    public void onAppStart(IApp thisApp) {
        // The app core stored here enables the exit dialog, the shortcut steps and the deferred
        // task in onRestart.
        mApp = thisApp;
        if (mSideBar != null) {
            mSideBar.setApp(thisApp);
        }
    }

    @Override
    public void onAppStop(String appId) {
        Logger.d("multi_process", "MultiProcessBaseActivity.onAppStop().Process.myPid()=" + Process.myPid());
        Logger.d("multi_process", "MultiProcessBaseActivity.onAppStop().that=" + that);
        Logger.d("multi_process", "MultiProcessBaseActivity.onAppStop().appId=" + appId);

        // Clearing mApp makes onBackPressed fall straight to default handling and stops onRestart
        // from running a pending shortcut task.
        super.onAppStop(appId);
        if (mApp != null) {
            mApp.unRegisterReceiver();
        }
        mApp = null;
        if (mSideBar != null) {
            mSideBar.setApp(null);
        }
    }

    @Override
    public void onAppActive(String appId) {
        Logger.d("multi_process", "MultiProcessBaseActivity.onAppActive().Process.myPid()=" + Process.myPid());
        Logger.d("multi_process", "MultiProcessBaseActivity.onAppActive().that=" + that);
        Logger.d("multi_process", "MultiProcessBaseActivity.onAppActive().appId=" + appId);
        super.onAppActive(appId);
    }

    @Override
    public void onAppActive(IApp appThis) {
        mApp = appThis;
        if (mSideBar != null) {
            mSideBar.setApp(appThis);
        }
    }

    @Override
    public void closeAppStreamSplash(String appId) {
        super.closeAppStreamSplash(appId);

        // 判断是否显示侧边栏
        if (BaseInfo.isStreamApp(that) || BaseInfo.isStreamAppFrameworkVoice(that)) {
            mSideBar = new StreamAppSideBar(that);
            mSideBar.setApp(mApp);
            mSideBar.initLayout(null);
        }
    }

    @Override
    public void setSideBarVisibility(int visibility) {
        // The sidebar methods below all do nothing when no sidebar exists.
        if (mSideBar != null) {
            mSideBar.setVisibility(visibility);
        }
    }

    @Override
    public void closeSideBar() {
        if (mSideBar != null && mSideBar.isShowing()) {
            mSideBar.close();
        }
    }

    @Override
    public void sideBarShowMenu(String str, String imgpath, IWebview pwebview, String jscallbackID) {
        if (mSideBar != null) {
            mSideBar.showMenu(str, imgpath, pwebview, jscallbackID);
        }
    }

    @Override
    public void sideBarHideMenu() {
        if (mSideBar != null) {
            mSideBar.hideMenu();
        }
    }

    /**
     * Reached when the service sends flag 2001. Removing "appid" keeps a later restart from seeing
     * the old id until onRestart writes it back. Returns 1 when sendToDashBoard is set, else 0,
     * and that value goes back to the service.
     */
    private int closeSelf(boolean sendToDashBoard) {
        Logger.d("multi_process", "MultiProcessBaseActivity.closeSelf().Process.myPid()=" + Process.myPid());
        Logger.d("multi_process", "MultiProcessBaseActivity.closeSelf().that=" + that);
        getIntent().removeExtra("appid");
        finish();
        // Posted so the base teardown runs on the UI thread even when this method was called on a
        // binder thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                destroyActivity();
            }
        });

        if (sendToDashBoard) {
            return 1;
        }
        return 0;
    }

    /**
     * Calls WebAppActivity.onDestroy directly, bypassing this class's own onDestroy steps.
     */
    private void destroyActivity() {
        super.onDestroy();
    }

    /**
     *  绑定多进程服务
     */
    private void bindMultiProcessService() {
        Logger.d("multi_process", "MultiProcessBaseActivity.bindMPS().Process.myPid()=" + Process.myPid());
        Logger.d("multi_process", "MultiProcessBaseActivity.bindMPS().that=" + that);
        Intent bindIntent = new Intent(that, MultiProcessService.class);
        // The activity class goes along so the service knows which activity type is binding.
        bindIntent.putExtra("APP_CLASS",that.getClass());
        // BIND_AUTO_CREATE starts the service if it is not already running.
        bindService(bindIntent, mServiceConnection, BIND_AUTO_CREATE);
    }
    /**
     *  解绑多进程服务
     */
    private void unbindMultiProcessService() {
        Logger.d("multi_process", "MultiProcessBaseActivity.unBindMPS().Process.myPid()=" + Process.myPid());
        Logger.d("multi_process", "MultiProcessBaseActivity.unBindMPS().that=" + that);
        if (mServiceConnection != null) {
            unbindService(mServiceConnection);
        }
    }
    /**
     * 开始会话，把应用ID绑定到当前Activity类
     */
    private void startSession(String[] appIds) {
        Logger.d("multi_process", "MultiProcessBaseActivity.startSessionAndBindRunningClass().Process.myPid()=" + Process.myPid());
        Logger.d("multi_process", "MultiProcessBaseActivity.startSessionAndBindRunningClass().that=" + that);
        Bundle bundle = new Bundle();
        bundle.putInt("FLAG", 10005);
        bundle.putStringArray("APP_IDS", appIds);
        bundle.putSerializable("APP_CLASS",that.getClass());
        handleServerBundle(sendMessageToServer(bundle));
    }

    /**
     * The service's reply is ignored.
     */
    private void endSession(){
        Logger.d("multi_process", "MultiProcessBaseActivity.endSession().Process.myPid()=" + Process.myPid());
        Logger.d("multi_process", "MultiProcessBaseActivity.endSession().that=" + that);
        Bundle bundle = new Bundle();
        bundle.putInt("FLAG", 1001);
        bundle.putSerializable("APP_CLASS",that.getClass());
        sendMessageToServer(bundle);
    }

    /**
     * 启动应用，由服务分派目标Activity类
     */
    public void startApp(Intent intent){
        Logger.d("multi_process", "MultiProcessBaseActivity.startApp().Process.myPid()=" + Process.myPid());
        Logger.d("multi_process", "MultiProcessBaseActivity.startApp().that=" + that);
        if(intent != null && intent.getExtras() != null ){
            intent.putExtra("FLAG", 1007);
            Bundle bundle = sendMessageToServer(intent.getExtras());
            if(bundle != null){
                Class<?> cls = (Class<?>) bundle.getSerializable("APP_CLASS");
                if(cls != null){
                    intent.setClass(this,cls);
                    this.startActivity(intent);
                }
            }
        }
    }

    /**
     * The whole intent is sent as a Parcelable under "intent" with flag 1008; this method starts
     * nothing itself and ignores the reply.
     */
    public void startAppByMain(Intent intent){
        Logger.d("multi_process", "MultiProcessBaseActivity.startAppByMain().Process.myPid()=" + Process.myPid());
        Logger.d("multi_process", "MultiProcessBaseActivity.startAppByMain().that=" + that);
        if(intent != null && intent.getExtras() != null ){
            Bundle bundle = new Bundle();
            bundle.putInt("FLAG", 1008);
            bundle.putParcelable("intent", intent);
            sendMessageToServer(bundle);
        }
    }

    public void moveApp2StackTop(String appId) {
        Logger.d("multi_process", "MultiProcessBaseActivity.moveClass2StackTop().Process.myPid()=" + Process.myPid());
        Logger.d("multi_process", "MultiProcessBaseActivity.moveClass2StackTop().that=" + that);

        Bundle bundle = new Bundle();
        bundle.putInt("FLAG", 1010);
        bundle.putString("appid", appId);
        sendMessageToServer(bundle);
    }

    /**
     * Sent when the base class's backPressed returns 2; the activity does not finish itself here.
     */
    private void notifyServerCloseStreamApp() {
        Logger.d("multi_process", "MultiProcessBaseActivity.notifyServerCloseStreamAppMainActivity().Process.myPid()=" + Process.myPid());
        Logger.d("multi_process", "MultiProcessBaseActivity.notifyServerCloseStreamAppMainActivity().that=" + that);
        Bundle bundle = new Bundle();
        bundle.putSerializable("APP_CLASS",that.getClass());
        bundle.putInt("FLAG", 1014);
        sendMessageToServer(bundle);
    }

    /**
     * 向多进程服务发送消息，服务未连接时返回null
     */
    private Bundle sendMessageToServer(Bundle bundle) {
        Logger.d("multi_process", "MultiProcessBaseActivity.sendMessage2MS().Process.myPid()=" + Process.myPid());
        Logger.d("multi_process", "MultiProcessBaseActivity.sendMessage2MS().that=" + that);
        if (mServer != null && mServer.asBinder().isBinderAlive()) {
            try {
                return mServer.onClientSendData2Server(bundle, mClient);
            } catch (RemoteException e) {
                e.printStackTrace();
                return null;
            }
        }
        return null;
    }

    /**
     * 处理来自服务的Bundle
     */
    private int handleServerBundle(Bundle bundle) {
        Logger.d("multi_process", "MultiProcessBaseActivity.handleBundle().Process.myPid()=" + Process.myPid());
        Logger.d("multi_process", "MultiProcessBaseActivity.handleBundle().that=" + that);
        if (bundle == null || bundle.isEmpty()) {
            return 0;
        }
        int msg = bundle.getInt("FLAG");
        switch (msg) {
            case 2001:
                Logger.d("multi_process","MultiProcessBaseActivity.IMultiProcessNotifyClientService.onServerSendData2Client().MSG_FROM_SERVICE_FINISH_SELF");
                return closeSelf(true);
        }

        return 0;
    }


    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
    @Override
    public String getSDKShortCurActivityName() {
        Bundle bundle = new Bundle();
        bundle.putInt("FLAG", 1012);
        Bundle reply = sendMessageToServer(bundle);
        String name = "";
        if(reply == null || reply.isEmpty()){
            return name;
        }
        name = reply.getString("activityNameSDK","");
        return name;
    }

    @Override
    public boolean isMultiProcessMode() {
        // Always true for this class.
        return true;
    }

    /**
     * Reads a URI-serialized intent saved under this class's name. If both intents carry "appid"
     * and the saved id is non-empty and differs, the current intent is replaced. Example: saved
     * "A", launched with "B" → the activity continues as "A". The record is deleted either way, so
     * a restore can happen only once.
     */
    private void restoreSavedIntent() {
        Logger.d("multi_process","MultiProcessBaseActivity.checkIntentAndChangeIntent().Process.myPid()="+Process.myPid());
        Logger.d("multi_process","MultiProcessBaseActivity.checkIntentAndChangeIntent().that="+that);
        Object data = AppActivityMgr.readData4Disk(that, getClass().getName());
        if(data != null && data instanceof String){// uri序列化
            String uriString = (String)data;
            Intent currentIntent = getIntent();
            Intent oldIntent = null;
            try {
                // A malformed URI leaves oldIntent null, and the restore is skipped.
                oldIntent = Intent.parseUri(uriString, 0);
            } catch (URISyntaxException e) {
                e.printStackTrace();
            }
            if(oldIntent != null && oldIntent.hasExtra("appid") && currentIntent.hasExtra("appid")){
                String createAppId = currentIntent.getStringExtra("appid");
                String startAppId = oldIntent.getStringExtra("appid");
                Logger.d("multi_process","MultiProcessBaseActivity.checkIntentOrChangeIntent().createAppId="+createAppId+" startAppId="+startAppId);

                if(!TextUtils.isEmpty(startAppId) && !startAppId.equals(createAppId)){
                    // restore intent
                    setIntent(oldIntent);
                }
            }
        }
        FileUtil.deleteFile(that,getClass().getName());
    }

    /**
     * 初始始化启动参数
     */
    private void initLaunchState(){
        Intent intent = getIntent();
        if(intent != null){
            // The app is marked as a test run when BaseInfo already reports it as a test, or when
            // the intent has "__am" set to true; otherwise any old marker is removed.
            if (BaseInfo.checkAppIsTest(mCurrentAppId) || intent.hasExtra("__am") && intent.getBooleanExtra("__am", false)){
                BaseInfo.sAppIsTests.put(mCurrentAppId, "__am=t");
            } else {
                BaseInfo.sAppIsTests.remove(mCurrentAppId);
            }

            // Without this extra mFirstStart stays false, so the "queryOnce" exit dialog never
            // appears.
            if(intent.hasExtra("__app_is_first_start__")){
                mFirstStart = intent.getBooleanExtra("__app_is_first_start__", false);
            }
            applyInjectionGeolocation(intent);
        }
    }

    private void applyInjectionGeolocation(Intent intent) {
        // The global flag changes only when the extra is present; broadcast 3001 reuses this
        // method with the broadcast intent.
        if (intent != null && intent.hasExtra("injectionGeolocationJS")) {
            BaseInfo.injectionGeolocationJS = intent.getBooleanExtra("injectionGeolocationJS", false);
        }
    }

    @Override
    public void recordDialog(Dialog dialog){
        Logger.d("multi_process", "MultiProcessBaseActivity.recordDialog()" + that);
        if(dialog == null){
            return;
        }
        if(mDialogs == null){
            mDialogs = new ArrayList<>();
        }
        mDialogs.add(new SoftReference<>(dialog));
    }

    /**
     * Only dialogs that are still reachable and showing are dismissed; the record is then emptied.
     */
    private void dismissAllDialogs() {
        Logger.d("multi_process", "MultiProcessBaseActivity.releaseAllDialog()" + that);
        if(mDialogs == null){
            return;
        }
        for (SoftReference<Dialog> dialog : mDialogs) {
            if (dialog != null && dialog.get() != null && dialog.get().isShowing()) {
                dialog.get().dismiss();
                Logger.d("multi_process", "MultiProcessBaseActivity.releaseAllDialog()   dialog.get().dismiss()" + that);
            }
        }
        mDialogs.clear();
    }

    @Override
    public void removeFromRecord(Dialog pendingDialog) {
        Logger.d("multi_process", "MultiProcessBaseActivity.removeFromRecord()" + that);
        if(mDialogs == null){
            return;
        }
        for (SoftReference<Dialog> dialog : mDialogs) {
            if (dialog != null && dialog.get() != null && dialog.get() == pendingDialog) {
                mDialogs.remove(dialog);
                break;
            }
        }
    }

    private ServiceConnection mServiceConnection = new ServiceConnection(){
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Logger.d("multi_process","MultiProcessBaseActivity.mServiceConnection.onServiceConnected().Process.myPid()="+Process.myPid());
            Logger.d("multi_process","MultiProcessBaseActivity.mServiceConnection.onServiceConnected().that="+that);
            mServer = IMultiProcessServer.Stub.asInterface(service);
            // Pending ids are sent as one session and the current id as a separate one, so the
            // service can receive two flag-10005 messages here.
            if(mPendingAppIds != null && mPendingAppIds.size() > 0){
                startSession(mPendingAppIds.toArray(new String[mPendingAppIds.size()]));
            }

            if(!TextUtils.isEmpty(mCurrentAppId)){
                startSession(new String[]{mCurrentAppId});
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Logger.d("multi_process","MultiProcessBaseActivity.mServiceConnection.onServiceDisconnected().Process.myPid()="+Process.myPid());
            Logger.d("multi_process","MultiProcessBaseActivity.mServiceConnection.onServiceDisconnected().that="+that);
            // Clearing the reference makes every send return null until a new connection arrives;
            // binding is requested again right away.
            mServer = null;
            bindMultiProcessService();
        }
    };

    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Logger.d("multi_process", "MultiProcessBaseActivity.mMultiProcessManagerStarted.onReceive().Process.myPid()=" + Process.myPid());
            Logger.d("multi_process", "MultiProcessBaseActivity.mMultiProcessManagerStarted.onReceive().that=" + that);
            if (intent == null) {
                return;
            }
            String action = intent.getAction();
            if (TextUtils.isEmpty(action)) {
                return;
            }

            if ("SERVER_SEND_BROAD_CAST".equals(action)) {
                int broadCode = intent.getIntExtra("FLAG", -1);
                switch (broadCode) {
                    case 3000:
                        // Code 3000 rebinds only when no live server binder is held, so a
                        // connected activity ignores it.
                        if((mServer == null || !mServer.asBinder().isBinderAlive())){
                            bindMultiProcessService();
                        }
                        break;
                    case 3001:
                        // Code 3001 takes the geolocation flag from the broadcast's extras; other
                        // codes, and the -1 default for a missing "FLAG", are ignored.
                        applyInjectionGeolocation(intent);
                        break;
                    default:
                        break;
                }
            }
        }
    };

    // 退出确认对话框，可选择创建桌面快捷方式
    private void showExitGuideDialog() {
        final AlertDialog dialog = DialogUtil.initDialogTheme(that).create();
        dialog.setCanceledOnTouchOutside(false);
        final String appname = mApp.obtainAppName();
        String title = "是否退出应用";
        if (!TextUtils.isEmpty(appname)) {
            // Example: app name "Demo" gives the title 是否退出"Demo"; an empty name keeps the generic
            // title.
            title = String.format("是否退出\"%s\"", appname);
        }
        LayoutInflater inflater = LayoutInflater.from(that);
        View v = inflater.inflate(StreamR.STREAMAPP_BACK_GUIDE, null);
        TextView titleTextView = v.findViewById(StreamR.STREAMAPP_BACK_GUIDE_TITLE);
        titleTextView.setText(title);
        final CheckBox checkBox = v.findViewById(StreamR.STREAMAPP_BACK_GUIDE_CHECKBOX);

        v.findViewById(StreamR.STREAMAPP_BACK_GUIDE_SURE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The confirm button never dismisses the dialog itself; in each branch the
                // follow-up is dispatchWindowEvent or the deferred task.
                if (checkBox.isChecked()) {
                    String iconURL = DataInterface.getIconImageUrl(mApp.obtainAppId(), mApp.getActivity().getResources()
                            .getDisplayMetrics().widthPixels + "");
                    // The icon path comes from the image loader's disk cache, for a URL built from
                    // the app id and the screen width in pixels.
                    final String path = ImageLoader.getInstance().getDiscCache().get(iconURL).getPath();
                    if (ShortCutUtil.createShortcutGuide(mApp, path, null, false, true, false) == 1
                    ) {
                        mPendingRunnable = new Runnable() {
                            @Override
                            public void run() {
                                // When run later, the shortcut is created again with different
                                // flags only if the permission check does not return 1; if it
                                // does, no window event is sent.
                                if (AppPermissionUtil.checkNoShortcutPermionGuide(
                                        that,
                                        mApp.obtainAppName(),
                                        false,
                                        mApp,
                                        mCurrentAppId,
                                        null,
                                        false) != 1) {
                                    ShortCutUtil.createShortcutGuide(mApp, path, null, false, false, false);
                                    dispatchWindowEvent();
                                }
                            }
                        };
                    } else {
                        dispatchWindowEvent();
                    }
                } else {
                    dispatchWindowEvent();
                }
            }
        });

        v.findViewById(StreamR.STREAMAPP_BACK_GUIDE_CANCEL).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        // The custom view is set after show(), so it replaces the layout the dialog installs when
        // it is first shown.
        dialog.show();
        dialog.setContentView(v);

        // Releasing the back key runs the same steps as confirm; returning false leaves the key
        // unconsumed, so the dialog's default back handling still applies.
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                    if (checkBox.isChecked()) {
                        String iconURL = DataInterface.getIconImageUrl(mApp.obtainAppId(), mApp.getActivity().getResources()
                                .getDisplayMetrics().widthPixels + "");
                        final String path = ImageLoader.getInstance().getDiscCache().get(iconURL).getPath();
                        if (ShortCutUtil.createShortcutGuide(mApp, path, null, false, true, false) == 1
                        ) {
                            mPendingRunnable = new Runnable() {
                                @Override
                                public void run() {
                                    if (AppPermissionUtil.checkNoShortcutPermionGuide(
                                            that,
                                            mApp.obtainAppName(),
                                            false,
                                            mApp,
                                            mCurrentAppId,
                                            null,
                                            false) != 1) {
                                        ShortCutUtil.createShortcutGuide(mApp, path, null, false, false, false);
                                        dispatchWindowEvent();
                                    }
                                }
                            };
                        } else {
                            dispatchWindowEvent();
                        }
                    } else {
                        dispatchWindowEvent();
                    }
                }
                return false;
            }
        });

        // The dialog sits at the bottom at 90% of the screen width, for example 1080 px → 972 px,
        // with the height kept from the window's current attributes.
        Window window = dialog.getWindow();
        if (window != null) {
            WindowManager.LayoutParams wparams = window.getAttributes();
            wparams.x = 0;
            wparams.y = 0;
            window.setGravity(Gravity.BOTTOM);
            int width = (int) (getResources().getDisplayMetrics().widthPixels * 0.90D);
            int height = wparams.height;
            window.setLayout(width, height);
        }
    }

    /**
     * Sends event code 20 to the window manager, tagged with the current app id.
     */
    private void dispatchWindowEvent() {
        EntryProxy.getInstnace()
                .getCoreHandler()
                .dispatchEvent(IMgr.MgrType.WindowMgr, 20,
                        mCurrentAppId);
    }
    // 当前WebView是否已加载完成
    private boolean isWebViewLaunched() {
        boolean isLaunched = false;
        if (null != mApp) {
            IWebAppRootView currentRootView = mApp.obtainWebAppRootView();
            if (currentRootView instanceof AdaContainerFrameItem) {
                Object object = PlatformUtil.invokeMethod("io.dcloud.common.core.ui.DHAppRootView", "currentWebViewIsLaunch", currentRootView);
                if (object instanceof Boolean) {
                    isLaunched = (boolean) object;
                }
            }
        }
        return isLaunched;
    }

    @Override
    public String toString() {
        // Appends the app id so the log lines that print "that" show which app each instance
        // holds.
        return super.toString() + " appId=" + mCurrentAppId;
    }
}
