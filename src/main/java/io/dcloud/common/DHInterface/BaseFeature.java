package io.dcloud.common.DHInterface;

import android.content.Context;
import android.os.Bundle;

import io.dcloud.common.adapter.util.Logger;

import java.util.ArrayList;

/**
 * A feature of the runtime that pages call through the JS bridge. The host hands it its manager
 * (mFeatureMgr) and the class names of the modules its configuration names (mModules), then
 * calls onStart.
 */
public abstract class BaseFeature {

    public AbsMgr mFeatureMgr;

    public String[] mModules;

    private ArrayList<BaseModule> mLoadedModules;

    public void onStart(Context pContext, Bundle pSavedInstanceState, String[] pRuntimeArgs) {
    }

    /** The configured modules, created once; a class that cannot be loaded is left out. */
    public ArrayList<BaseModule> loadModules() {
        // Loaded on the first call only, so a later change to mModules is not seen.
        if (mLoadedModules == null) {
            mLoadedModules = new ArrayList<BaseModule>();
            if (mModules != null) {
                for (String name : mModules) {
                    try {
                        // Each name needs a public no-argument constructor and must be a
                        // BaseModule. Any failure, including a wrong type, is logged and that
                        // module is left out.
                        mLoadedModules.add((BaseModule) Class.forName(name).newInstance());
                    } catch (Exception e) {
                        Logger.e("BaseFeature", "module " + name + " not loaded: " + e);
                    }
                }
            }
        }
        return mLoadedModules;
    }

    public static class BaseModule {
    }
}
