package io.dcloud.appstream.js;

import io.dcloud.common.DHInterface.BaseFeature;
import io.dcloud.common.DHInterface.IWebview;

import org.json.JSONArray;

/**
 * A free-traffic module (a carrier's service) that the stream feature loads from its configuration.
 */
public abstract class BaseTrafficFree extends BaseFeature.BaseModule {

    /**
     * array carries the arguments of the page's call, as in the other calls below.
     */
    public abstract void freetrafficRequest(IWebview pWebview, JSONArray array);

    public abstract void freetrafficBind(IWebview pWebview, JSONArray array);

    public abstract void freetrafficRelease(IWebview pWebview, JSONArray array);

    public abstract void freetrafficInfo(IWebview pWebview, JSONArray array);

    /**
     * The only call here that returns a result to its caller.
     */
    public abstract boolean freetrafficIsValid(IWebview pWebview, JSONArray array);

    /** Checks the carrier's interface once the feature has started. */
    public abstract void checkTrafficFreeInterface();
}
