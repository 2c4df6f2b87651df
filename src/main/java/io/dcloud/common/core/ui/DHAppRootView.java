package io.dcloud.common.core.ui;

import android.content.Context;

import io.dcloud.common.DHInterface.IWebAppRootView;
import io.dcloud.common.adapter.ui.AdaContainerFrameItem;

/**
 * The root view of a running web app: it holds the app's WebView.
 */
public class DHAppRootView extends AdaContainerFrameItem implements IWebAppRootView {

    /** Set once the app's first page has loaded. */
    public boolean mLaunched;

    public DHAppRootView(Context context) {
        super(context);
    }

    /**
     * False until something sets mLaunched; nothing in this class does.
     */
    public boolean currentWebViewIsLaunch() {
        return mLaunched;
    }
}
