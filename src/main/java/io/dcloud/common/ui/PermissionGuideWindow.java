/*
 * Shows a dialog asking the user to allow desktop shortcuts for an app, with a button that opens
 * this package's system settings page. One instance serves one activity at a time.
 */
package io.dcloud.common.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

/**
 * Asks the user to let the launcher take desktop shortcuts from this app, and opens the app's
 * system settings for it.
 */
public class PermissionGuideWindow {

    private static PermissionGuideWindow sInstance;

    private final Activity mActivity;
    private AlertDialog mDialog;

    private PermissionGuideWindow(Activity activity) {
        mActivity = activity;
    }

    public static synchronized PermissionGuideWindow getInstance(Activity activity) {
        // A call from another activity replaces the instance, so the dialog is always built on the
        // activity that asks for it.
        if (sInstance == null || sInstance.mActivity != activity) {
            sInstance = new PermissionGuideWindow(activity);
        }
        return sInstance;
    }

    public void showWindow(String appName) {
        // A dialog still showing is closed first, so repeated calls never stack dialogs.
        dismissWindow();
        mDialog = new AlertDialog.Builder(mActivity)
                .setMessage(String.format("请在系统设置中允许创建\"%s\"的桌面快捷方式", appName))
                .setPositiveButton("去设置", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The settings page opened is the application details page of this
                        // package, where the user can change the app's permissions.
                        mActivity.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.parse("package:" + mActivity.getPackageName())));
                    }
                })
                .create();
        mDialog.show();
    }

    public void dismissWindow() {
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
        }
        // The reference is dropped even when the dialog was already hidden, so a later
        // dismissWindow does nothing.
        mDialog = null;
    }
}
