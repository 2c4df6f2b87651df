package io.dcloud;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import io.dcloud.common.DHInterface.FeatureMessageDispatcher;
import io.dcloud.common.DHInterface.IApp;
import io.dcloud.common.DHInterface.IWebAppRootView;
import io.dcloud.common.DHInterface.IWebview;
import io.dcloud.common.adapter.util.Logger;
import io.dcloud.common.core.ui.DHAppRootView;
import io.dcloud.common.util.BaseInfo;
import io.dcloud.common.util.IOUtil;

import java.io.File;
import java.io.FileInputStream;
import java.net.URI;

import org.json.JSONObject;

/**
 * Runs one web app (extra "appid"): the launch page of BaseInfo.sCacheFsAppsPath + appid + "/www/"
 * (the extra "__launch_path__", else the one its manifest.json names) in a WebView, or first the url of the
 * extra "__first_web_url__".
 * The hooks below are called when their moment comes; subclasses override them.
 */
public class WebAppActivity extends Activity {

    public Activity that = this;

    /** True from the app's start until its first page has loaded. */
    public boolean mSplashShowing;

    private DHAppRootView mRootView;
    private AppWebview mWebView;
    private WebApp mWebApp;
    private String mFirstUrl;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mRootView = new DHAppRootView(this);
        setContentView(mRootView);
        // Without an appid the activity stays empty. A later intent that carries one can still
        // start the app through onNewIntentImpl.
        String appid = getIntent().getStringExtra("appid");
        if (!TextUtils.isEmpty(appid)) {
            startWebApp(appid);
        }
    }

    private void startWebApp(String appid) {
        // The app is put in sApps before the start hooks and the app_open message run, so they can
        // already find it by appid. The page loads last.
        mWebApp = new WebApp(appid);
        mWebView = new AppWebview(this, mWebApp);
        mRootView.addView(mWebView);
        // Set before the load so that the first onPageFinished closes the splash.
        mSplashShowing = true;
        EntryProxy.sApps.put(appid, mWebApp);
        onAppStart(appid);
        onAppStart(mWebApp);
        FeatureMessageDispatcher.dispatchMessage("app_open", appid);
        // Kept for backPressed. While it is set, going back from this url leads to the launch
        // page.
        mFirstUrl = getIntent().getStringExtra("__first_web_url__");
        mWebView.loadUrl(mFirstUrl != null ? mFirstUrl : mWebApp.mLaunchUrl);
    }

    /**
     * Runs for every finished page, but only the first one after the start closes the splash,
     * because closing clears mSplashShowing.
     */
    private void onPageLoaded(String url) {
        Logger.d("WebAppActivity", "loaded " + url);
        mRootView.mLaunched = true;
        if (mSplashShowing) {
            closeAppStreamSplash(mWebApp.obtainAppId());
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // A resume before any app has started calls no hooks.
        if (mWebApp != null) {
            onAppActive(mWebApp.obtainAppId());
            onAppActive(mWebApp);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent comes before onNewIntentImpl, so an app started here reads __first_web_url__
        // and __launch_path__ from the new intent.
        setIntent(intent);
        onNewIntentImpl(intent);
    }

    @Override
    public void onDestroy() {
        // a subclass may close itself before Android destroys it: the app stops once
        if (mWebApp != null) {
            onAppStop(mWebApp.obtainAppId());
        }
        super.onDestroy();
    }

    /** A new intent for this activity: starts its app when none runs yet. */
    public void onNewIntentImpl(Intent intent) {
        String appid = intent.getStringExtra("appid");
        if (mWebApp == null && !TextUtils.isEmpty(appid)) {
            startWebApp(appid);
        }
    }

    public void onAppStart(String appId) {
    }

    public void onAppStart(IApp app) {
    }

    public void onAppActive(String appId) {
    }

    public void onAppActive(IApp app) {
    }

    /**
     * The appid leaves sApps only while it still maps to this activity's app, so a newer activity
     * running the same appid keeps its entry. mWebApp is cleared, so later onResume and onDestroy
     * calls run no hooks.
     */
    public void onAppStop(String appId) {
        if (EntryProxy.sApps.get(appId) == mWebApp) {
            EntryProxy.sApps.remove(appId);
        }
        mRootView.removeView(mWebView);
        mWebView.destroy();
        mWebView = null;
        mWebApp = null;
    }

    /** The app's first page is up: the launcher that showed the splash may go. */
    public void closeAppStreamSplash(String appId) {
        mSplashShowing = false;
        // The broadcast is limited to this package.
        sendBroadcast(new Intent(getPackageName() + ".WebAppActivityFinish").setPackage(getPackageName()));
    }

    /** 1 when the back key went back a page, 0 when the app has no page to go back to. */
    public int backPressed() {
        if (mWebView == null) {
            return 0;
        }
        if (mWebView.canGoBack()) {
            mWebView.goBack();
            return 1;
        }
        if (mFirstUrl != null) {
            // back from the first url goes to the app's launch page
            mFirstUrl = null;
            mWebView.loadUrl(mWebApp.mLaunchUrl);
            return 1;
        }
        return 0;
    }

    public void setSideBarVisibility(int visibility) {
    }

    public void closeSideBar() {
    }

    public void sideBarShowMenu(String text, String imgPath, IWebview webview, String callbackId) {
    }

    public void sideBarHideMenu() {
    }

    /** Keeps a dialog the app showed, to dismiss it when the activity goes. */
    public void recordDialog(Dialog dialog) {
    }

    public void removeFromRecord(Dialog dialog) {
    }

    public String getSDKShortCurActivityName() {
        return getClass().getSimpleName();
    }

    public boolean isMultiProcessMode() {
        return false;
    }

    private class AppWebview extends WebView implements IWebview {
        private final WebApp mApp;

        AppWebview(Context context, WebApp app) {
            super(context);
            mApp = app;
            getSettings().setJavaScriptEnabled(true);
            getSettings().setAllowFileAccess(true);
            setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(WebView view, String url) {
                    onPageLoaded(url);
                }
            });
        }

        @Override
        public IApp obtainApp() {
            return mApp;
        }

        @Override
        public String obtainFullUrl() {
            return getUrl();
        }

        @Override
        public Activity getActivity() {
            return that;
        }

        @Override
        public void evalJS(String js) {
            evaluateJavascript(js, null);
        }
    }

    private class WebApp implements IApp {
        private final String mAppid;
        private final String mName;
        private final String mVersion;
        final String mLaunchUrl;

        WebApp(String appid) {
            mAppid = appid;
            String www = BaseInfo.sCacheFsAppsPath + appid + "/www/";
            // Starts empty, so a missing or unreadable manifest still gives an empty name and
            // version and the default launch page.
            JSONObject manifest = new JSONObject();
            try (FileInputStream in = new FileInputStream(www + "manifest.json")) {
                manifest = new JSONObject(new String(IOUtil.getBytes(in), "UTF-8"));
            } catch (Exception e) {
                Logger.e("WebAppActivity", "no manifest for " + appid + ": " + e);
            }
            mName = manifest.optString("name");
            mVersion = manifest.optString("version");
            String launchPath = getIntent().getStringExtra("__launch_path__");
            mLaunchUrl = "file://" + www + (TextUtils.isEmpty(launchPath) ? manifest.optString("launch_path", "index.html") : launchPath);
        }

        @Override
        public boolean isStreamApp() {
            // an app that came from the stream service keeps its description beside www/
            return new File(BaseInfo.sCacheFsAppsPath + mAppid + "/appstream.json").exists();
        }

        @Override
        public String convert2AbsFullPath(String fullUrl, String path) {
            // A null or empty path comes back unchanged.
            if (TextUtils.isEmpty(path)) {
                return path;
            }
            URI uri = URI.create(fullUrl).resolve(path);
            return "file".equals(uri.getScheme()) ? uri.getPath() : uri.toString();
        }

        @Override
        public String obtainAppId() {
            return mAppid;
        }

        @Override
        public String obtainAppName() {
            return mName;
        }

        @Override
        public String obtainAppVersionName() {
            return mVersion;
        }

        @Override
        public Intent obtainWebAppIntent() {
            return getIntent();
        }

        @Override
        public IWebAppRootView obtainWebAppRootView() {
            return mRootView;
        }

        @Override
        public Activity getActivity() {
            return that;
        }

        @Override
        public void unRegisterReceiver() {
            // the app registers no receivers of its own in this runtime
        }

        @Override
        public String shortcutQuit() {
            return getIntent().getStringExtra("shortcutQuit");
        }
    }
}
