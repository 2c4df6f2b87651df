/*
 * Exposes stream-app operations to web pages: opening another stream app, changing how the current
 * one restores, removing or preloading an installed app, and passing traffic-free calls to a
 * loaded module. Each public method reads its arguments from the JSONArray a web page passes,
 * usually an options object or an app id at index 0. open builds one launch Intent and offers it
 * to the app manager before starting an activity itself. preload moves installed files into the
 * cache directory and then starts a silent download service. onStart stores this instance in a
 * static field so getMgr can return its feature manager to other code.
 */
package io.dcloud.appstream.js;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import io.dcloud.appstream.StreamAppManager;
import io.dcloud.common.DHInterface.AbsMgr;
import io.dcloud.common.DHInterface.BaseFeature;
import io.dcloud.common.DHInterface.FeatureMessageDispatcher;
import io.dcloud.common.DHInterface.IMgr;
import io.dcloud.common.DHInterface.IWebview;
import io.dcloud.common.DHInterface.StandardFeature;
import io.dcloud.common.adapter.io.DHFile;
import io.dcloud.common.constant.IntentConst;
import io.dcloud.common.util.BaseInfo;
import io.dcloud.common.util.PdrUtil;
import io.dcloud.common.util.TestUtil;
import io.dcloud.multiprocess.activity.MultiProcessBaseActivity;
import io.src.dcloud.adapter.DCloudAdapterUtil;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StreamAppFeatureImpl extends StandardFeature {

    @SuppressWarnings("deprecation")
    public void open(IWebview pWebview, JSONArray array) {
        
        // A call from a non-stream app is ignored only while BaseInfo.ISDEBUG is set; otherwise
        // every caller continues.
        if (!pWebview.obtainApp().isStreamApp() && BaseInfo.ISDEBUG) {
            return;
        }
        JSONObject options = array.optJSONObject(0);
        String appid = options.optString("appid");
        String directPage = options.optString("direct_page");
        String title = options.optString("title");
        String icon = options.optString("icon");
        // A relative icon path is resolved against the calling page's full URL, so the extra
        // carries an absolute path.
        icon = pWebview.obtainApp().convert2AbsFullPath(pWebview.obtainFullUrl(), icon);
        String extras = options.optString("extras");
        String launcher = options.optString("launcher");
        // When "appmode" is absent, it defaults to "test" if BaseInfo.checkTestOpenFile() holds,
        // and to "" otherwise.
        String appmode = options.optString("appmode", BaseInfo.checkTestOpenFile() ? "test" : "");
        String splashMode = options.optString("splash");
        JSONObject styles = options.optJSONObject("styles");
        String shortcut = options.optString("shortcut");
        String shortcutQuit = options.optString("shortcutQuit");
        String transferActivity = "io.dcloud.appstream.OpenStreamAppTransferActivity";
        Intent intent = new Intent();
        if (!TextUtils.isEmpty(shortcut)) {
            intent.putExtra("shortcut", shortcut);
        }
        if (!TextUtils.isEmpty(shortcutQuit)) {
            intent.putExtra("shortcutQuit", shortcutQuit);
        }
        intent.putExtra("__start_from__", 1);
        // The launch targets whichever activity class BaseInfo reports as running, inside this
        // application's own package.
        String clsName = BaseInfo.getRunningActivity(pWebview.getContext());
        intent.setClassName(pWebview.getContext().getPackageName(), clsName);
        intent.putExtra("appid", appid);
        if (!TextUtils.isEmpty(icon)) {// 流应用icon地址
            intent.putExtra("app_icon", icon);
        }
        if (!TextUtils.isEmpty(title)) {// 修改流程序的名称
            intent.putExtra("__name__", title);
        }
        if (!TextUtils.isEmpty(directPage)) {// 流应用直达页面
            intent.putExtra("direct_page", directPage);
        }
        if (!TextUtils.isEmpty(extras)) {
            intent.putExtra("__extras__", extras);
        }
        // Only "auto" and "default" pass through; a null, blank or unknown value such as "none"
        // becomes "auto".
        if (splashMode != null && !"".equals(splashMode.trim())) {
            if ("auto".equals(splashMode) || "default".equals(splashMode)) {
                intent.putExtra("__splash_mode__", splashMode);
            }else{
                intent.putExtra("__splash_mode__", "auto");
            }
        }else{
            intent.putExtra("__splash_mode__", "auto");
        }
        // The launcher name is URL-encoded before it is stored, and "stream" is used when none is
        // given.
        intent.putExtra("__launcher__",
                TextUtils.isEmpty(launcher) ? "stream" : URLEncoder.encode(launcher));
        // "__am" is true for "test" in any letter case, so "TEST" also counts.
        intent.putExtra("__am", "test".equalsIgnoreCase(appmode));
        // "from" falls back to the calling app's id when no launcher is given.
        intent.putExtra("from", TextUtils.isEmpty(launcher) ? pWebview.obtainApp().obtainAppId() : URLEncoder.encode(launcher));
        intent.putExtra("__from_stream_open_flag__", pWebview.obtainApp().obtainAppId());
		if(styles!=null){
			intent.putExtra("__launch_path__", styles.optString("launch_path"));
			intent.putExtra("__from_stream_open_style__", styles.toString());
		}
        // The listener removes itself on the first "app_open" message, so it handles one message
        // at most.
        FeatureMessageDispatcher.registerListener(new FeatureMessageDispatcher.StrongMessageListener("app_open") {

            @Override
            public void onReceiver(Object msg) {
                FeatureMessageDispatcher.unregisterListener(this);
            }
        });
        // The app manager gets the activity, the intent and the app id; only a false result makes
        // this method start the activity itself.
        boolean bAchieve = (Boolean)mFeatureMgr.processEvent(IMgr.MgrType.AppMgr, 20, new Object[] { pWebview.getActivity(), intent, appid });
        if (!bAchieve) {
            Activity currentActivity = pWebview.getActivity();
            // A MultiProcessBaseActivity caller is sent to the transfer activity class in the same
            // package; other callers start the intent from the webview context.
            if (currentActivity instanceof MultiProcessBaseActivity) {
    			intent.setClassName(currentActivity.getPackageName(), transferActivity);
    			currentActivity.startActivity(intent);
    		} else {
                pWebview.getContext().startActivity(intent);
            }
            // Passing zero for both animations disables the transition animation for this launch.
            pWebview.getActivity().overridePendingTransition(0, 0);
        }
        
    }

    // 修改流应用的恢复方法
    @SuppressWarnings("unused")
    public void setRestoreState(IWebview pWebview, JSONArray array) {
        // The current app's launch intent is changed in place, so the new extras apply the next
        // time it is restored.
        JSONObject options = array.optJSONObject(0);
        JSONObject styles = options.optJSONObject("styles");
        Intent intent = pWebview.obtainApp().obtainWebAppIntent();
        // Both style extras are cleared first, so a call without "styles" removes values set by an
        // earlier call.
        intent.removeExtra("__launch_path__");//移除直达页面地址
        intent.removeExtra("__from_stream_open_style__");//移除直达页的css样式
        if(styles!=null){
            if (styles.has("launch_path")) {
                intent.putExtra("__launch_path__", styles.optString("launch_path"));
            }
            intent.putExtra("__from_stream_open_style__", styles.toString());
        }
        
		// IntentConst.removeArgs runs with the current app id before the new extras are stored.
		if (options.has("extras")) {
			IntentConst.removeArgs(intent, pWebview.obtainApp().obtainAppId());
			intent.putExtra("__extras__", options.optString("extras"));
		}

		JSONObject splashscreen = options.optJSONObject("splashscreen");
		if (splashscreen != null) {
			if (splashscreen.has("autoclose")) {
				intent.putExtra("__from_stream_open_autoclose__",
						splashscreen.optBoolean("autoclose"));
			}
			if (splashscreen.has("timeout")) {
				intent.putExtra("__from_stream_open_timeout__", splashscreen.optInt("timeout"));
			}
		}
        // The splash mode is cleared unconditionally, so omitting "splash" drops any previous
        // mode; unlike open, the given value is not checked against "auto" or "default".
        intent.removeExtra("__splash_mode__");
		if(options.has("splash")){
			intent.putExtra("__splash_mode__", options.optString("splash"));
		}
    }

    public void remove(final IWebview pWebview, JSONArray array) {
        try {
            // getString throws when index 0 is missing, and the exception is only printed, so
            // nothing is deleted.
            String appid = array.getString(0);
            StreamAppManager.getInstance().deleteInstalledAppID(appid);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void preload(final IWebview pWebview, JSONArray array) {
        try {
            String appid = array.getString(0);
            // Blank ids, and the current app's own id, end the call without starting a download.
            if (appid == null || "".equals(appid.trim())) {
                return;
            }
            if (appid.equals(pWebview.obtainApp().obtainAppId())) {
                return;
            }
            // Both folders must contain the canonical path of folder plus appid, so an id such as
            // "../x" that escapes either folder ends the call.
            if (!isInsideFolder(BaseInfo.sCacheFsAppsPath, appid)
                    || !isInsideFolder(BaseInfo.sBaseFsAppsPath, appid)) {
                return;
            }
            String runPath = BaseInfo.sCacheFsAppsPath + appid + "/www/";
            File f = new File(runPath);
            // A cache copy with a non-empty manifest.json is treated as ready and skips the
            // download; a missing or empty manifest still reaches the service below.
            if (f.exists()) {
                f = new File(runPath + "/manifest.json");
                if (f.exists() && f.length() > 0) {
                    return;
                }
            } else {
                String basePath = BaseInfo.sBaseFsAppsPath;
                f = new File(basePath + appid + "/www/manifest.json");
                File flag = new File(basePath + appid + "/flag_complete.flag");// 判断文件是否已安装、下载完全
                // Files are copied only when the installed manifest is non-empty and
                // flag_complete.flag exists; the originals are then deleted on a background
                // thread.
                if (f.exists() && f.length() > 0 && flag.exists()) {
                    //拷贝安装资源文件到缓存目录
                    DHFile.copyFile(basePath + appid + "/www/", BaseInfo.sCacheFsAppsPath + appid + "/www/", false, true);
                    //拷贝flag_complete.flag文件到缓存目录
                    DHFile.copyFile(basePath + appid + "/flag_complete.flag", BaseInfo.sCacheFsAppsPath + appid + "/flag_complete.flag", false, true);
                    //拷贝appstream.json文件到缓存目录
                    DHFile.copyFile(basePath + appid + "/appstream.json", BaseInfo.sCacheFsAppsPath + appid + "/appstream.json", false, true);
                    //开启子线程，删除安装的原始文件
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                DHFile.deleteFile(basePath + appid + "/www/");
                                DHFile.deleteFile(basePath + appid + "/flag_complete.flag");
                            } catch (IOException e) {
                                e.printStackTrace();
                            }                    
                        }
                    }).start();
                }
            }
            // The download service runs in "silent" mode for the app id.
            Intent intent = new Intent(pWebview.getActivity(), DCloudAdapterUtil.getDownloadServiceClass());
            intent.putExtra("mode", "silent");
            intent.putExtra("appid", appid);
            pWebview.getActivity().startService(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static boolean isInsideFolder(String folder, String appid) throws IOException {
        String base = new File(folder).getCanonicalPath();
        String target = new File(folder + appid).getCanonicalPath();
        // A trailing separator is added so that a base of /a/apps does not match a sibling such as
        // /a/apps2/x.
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        return target.startsWith(prefix);
    }

    /**
     * Set by onStart and read by getMgr; it holds the most recently started instance.
     */
    private static StreamAppFeatureImpl instance;

    public void freetrafficRequest(IWebview pWebview, JSONArray array) {
        // The traffic-free methods all use only the first loaded module and cast it to
        // BaseTrafficFree; with no modules they do nothing.
        ArrayList<BaseFeature.BaseModule> modules = loadModules();
        if (modules != null && modules.size() > 0) {
            ((BaseTrafficFree) modules.get(0)).freetrafficRequest(pWebview, array);
        }
    }

    public void freetrafficBind(IWebview pWebview, JSONArray array) {
        ArrayList<BaseFeature.BaseModule> modules = loadModules();
        if (modules != null && modules.size() > 0) {
            ((BaseTrafficFree) modules.get(0)).freetrafficBind(pWebview, array);
            // The manager also records the module after a bind, as freetrafficInfo does below.
            TrafficFreeManager.getInstance().setTrafficFree((BaseTrafficFree) modules.get(0));
        }
    }

    public void freetrafficRelease(IWebview pWebview, JSONArray array) {
        ArrayList<BaseFeature.BaseModule> modules = loadModules();
        if (modules != null && modules.size() > 0) {
            ((BaseTrafficFree) modules.get(0)).freetrafficRelease(pWebview, array);
        }
    }

    public void freetrafficInfo(IWebview pWebview, JSONArray array) {
        ArrayList<BaseFeature.BaseModule> modules = loadModules();
        if (modules != null && modules.size() > 0) {
            ((BaseTrafficFree) modules.get(0)).freetrafficInfo(pWebview, array);
            TrafficFreeManager.getInstance().setTrafficFree((BaseTrafficFree) modules.get(0));
        }
    }

    public boolean freetrafficIsValid(IWebview pWebview, JSONArray array) {
        ArrayList<BaseFeature.BaseModule> modules = loadModules();
        if (modules != null && modules.size() > 0) {
            return ((BaseTrafficFree) modules.get(0)).freetrafficIsValid(pWebview, array);
        }
        // The result is true when no module is loaded.
        return true;
    }

    public void activate(IWebview webview, JSONArray jsonArray) {
        TestUtil.PointTime.commitActivate(DCloudAdapterUtil.getIActivityHandler(webview.getActivity()),
                webview.obtainApp().obtainAppId(),
                PdrUtil.encodeURL(webview.obtainApp().obtainAppVersionName()));
    }

    @Override
    public void onStart(Context pContext, Bundle pSavedInstanceState, String[] pRuntimeArgs) {
        super.onStart(pContext, pSavedInstanceState, pRuntimeArgs);
        // The instance is stored before the modules load, so getMgr works even when none are
        // found.
        setInstance(this);
        // 初始化真流量检测
        ArrayList<BaseFeature.BaseModule> modules = loadModules();

        if (modules != null && modules.size() > 0) {
            ((BaseTrafficFree) modules.get(0)).checkTrafficFreeInterface();
        }
    }

    private static void setInstance(StreamAppFeatureImpl feature) {
        instance = feature;
    }

    /**
     * @return AbsMgr返回
     */
    public static AbsMgr getMgr() {
        // The result is null until some instance has run onStart.
        if (instance != null) {
            return instance.mFeatureMgr;
        }
        return null;
    }

}
