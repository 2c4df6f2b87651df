/*
 * Stand-in for a carrier's free-traffic module, which cannot be had here. It answers each call by calling the page
 * back (window.__callback__) with the callback id the page passed first and the call's name; no traffic is ever
 * free through it.
 */
package io.dcloud.stubs;

import io.dcloud.appstream.js.BaseTrafficFree;
import io.dcloud.common.DHInterface.IWebview;
import io.dcloud.common.adapter.util.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class StandInTrafficFree extends BaseTrafficFree {

    private static void answer(IWebview page, JSONArray args, String call) {
        page.evalJS("window.__callback__ && window.__callback__(" + JSONObject.quote(args.optString(0)) + ", "
                + JSONObject.quote(call) + ")");
    }

    @Override
    public void freetrafficRequest(IWebview page, JSONArray args) {
        answer(page, args, "request");
    }

    @Override
    public void freetrafficBind(IWebview page, JSONArray args) {
        answer(page, args, "bind");
    }

    @Override
    public void freetrafficRelease(IWebview page, JSONArray args) {
        answer(page, args, "release");
    }

    @Override
    public void freetrafficInfo(IWebview page, JSONArray args) {
        answer(page, args, "info");
    }

    @Override
    public boolean freetrafficIsValid(IWebview page, JSONArray args) {
        return false;
    }

    @Override
    public void checkTrafficFreeInterface() {
        Logger.d("StandInTrafficFree", "no carrier interface here");
    }
}
