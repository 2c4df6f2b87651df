package io.dcloud.common.DHInterface;

import android.app.Activity;
import android.content.Intent;

/**
 * A running web app.
 */
public interface IApp {

    boolean isStreamApp();

    /** The path that a page at fullUrl means by path (a file path for the app's own files). */
    String convert2AbsFullPath(String fullUrl, String path);

    /**
     * Apps are kept apart by this id.
     */
    String obtainAppId();

    String obtainAppName();

    String obtainAppVersionName();

    /** The intent the app runs with; changes to it are kept for the app's next start. */
    Intent obtainWebAppIntent();

    IWebAppRootView obtainWebAppRootView();

    /**
     * AppPermissionUtil builds its shortcut guide on this activity.
     */
    Activity getActivity();

    void unRegisterReceiver();

    /** Whether leaving the app offers a desktop shortcut: "query", "queryOnce", "none" or empty. */
    String shortcutQuit();
}
