package io.dcloud.common.DHInterface;

import android.app.Activity;
import android.content.Context;

/**
 * A page of a running web app, as the JS bridge hands it to features.
 */
public interface IWebview {

    /**
     * Features reach the app's activity, paths and intent through this.
     */
    IApp obtainApp();

    String obtainFullUrl();

    Context getContext();

    Activity getActivity();

    /** Runs the script in the page. */
    void evalJS(String js);
}
