/*
 * Launcher base whose lifecycle calls go straight to the subclass hooks. The subclass must assign
 * mStreamAppManager and mServiceOperator before a rules url is opened or a download ends, because
 * both methods call them. A finished download runs in four steps: the files move into the cache,
 * the manager rescans, the app starts, and the service is told. A failed download shows a retry
 * dialog, and its answer leaves as a broadcast.
 */
package io.dcloud.appstream;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;

import io.dcloud.common.util.BaseInfo;
import io.dcloud.common.util.DialogUtil;

/**
 * Base of the stream-app launcher: holds the manager and the download-service operator, declares the hooks
 * the launcher fills in, and reports a download's end.
 */
public abstract class StreamAppMainActivity extends Activity {
    public Activity that = this;
    public boolean bHasAppList = true;
    public StreamAppManager mStreamAppManager = null;
    public StreamAppServiceOperator mServiceOperator = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The subclass's own setup runs first, and the geolocation setting is applied after it on
        // every creation.
        onCreate_StreamApp(savedInstanceState);
        StreamAppHelper.initGeolocationSetting(that);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        onNewIntent_StreamApp(intent);
    }

    /**
     * Empty by default so that subclasses may override it.
     */
    public void onNewIntentImpl(Intent intent) {
    }

    protected abstract void onCreate_Super(Bundle savedInstanceState);

    protected abstract void onCreate_StreamApp(Bundle savedInstanceState);

    protected abstract void onNewIntent_Super(Intent intent);

    protected abstract void onNewIntent_StreamApp(Intent intent);

    public abstract boolean onKeyDown_Super(int keyCode, KeyEvent event);

    protected abstract void onDestroy_Super();

    abstract void collectStartupStats(Context context, String appid);

    protected abstract void initMainActivity(Intent intent, String appId, boolean isPendingRemove);

    protected abstract void initDaemonService();

    public abstract void pointStreamApp(String appid);

    public abstract void removeDownloadAppTaskByID(String appid);

    public abstract void onAppInstalled(StreamAppInfo appInfo);

    public abstract boolean checkStreamApp(boolean isTestApp, String appid, Intent intent, boolean isEntryOpenFromOut);

    public abstract void showTestDialog(String appid, Intent intent, boolean isEntryOpenFromOut);

    public abstract void startApplicationUnStoreup(String appid, boolean checkTest);

    public abstract void startApplicationUnStoreup(String appid);

    public abstract void startApplicationUnStoreup(String appid, Intent intent);

    /**
     * Opens the app at the url the launch rules handed over in "rules_msg"; false when there is none.
     */
    public boolean StartRulesUrlWebapp(String appid) {
        String url = getIntent().getStringExtra("rules_msg");
        if (TextUtils.isEmpty(url)) {
            return false;
        }
        // The rules url opens at once with no splash, and the app is still fetched behind it.
        mStreamAppManager.startFirstWebappNoSplash(appid, url);
        return true;
    }

    /** The downloaded app is moved to where it runs, then started. */
    public void downloadApplicationSucceed(String appid) {
        // The move must come first so that the rescan below finds the app in the cache, gives it
        // status 3, and lets the start pick up the moved files.
        StreamAppHelper.moveAppToCache(appid);
        mStreamAppManager.checkSDStreamapps(BaseInfo.sBaseFsAppsPath);
        mStreamAppManager.startStreamApp(appid, true);
        mServiceOperator.onDownloadFinished(appid);
    }

    public void downloadApplicationFailed(String appName, final String appid) {
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent("ACTION_APP_DOWNLOAD_ERROR_DIALOG_CLICK");
                intent.setPackage(getPackageName());
                intent.putExtra("appid", appid);
                // Type 1 is sent for the positive button and 0 for any other, so the negative
                // button sends 0.
                intent.putExtra("type", which == DialogInterface.BUTTON_POSITIVE ? 1 : 0);
                sendBroadcast(intent);
            }
        };
        // The app name, or an empty string when it is null, goes in front of the fixed failure
        // question.
        AlertDialog dialog = DialogUtil.initDialogTheme(that)
                .setMessage((appName == null ? "" : appName) + "\u4e0b\u8f7d\u5931\u8d25\uff0c\u662f\u5426\u91cd\u8bd5\uff1f")
                .setPositiveButton("\u91cd\u8bd5", listener)
                .setNegativeButton("\u53d6\u6d88", listener)
                .create();
        // Taps outside the dialog do not dismiss it, so a user who taps outside still has to press
        // a button, which sends the broadcast.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }
}
