package io.dcloud;

import io.dcloud.common.DHInterface.AbsMgr;
import io.dcloud.common.DHInterface.IApp;
import io.dcloud.common.DHInterface.IMgr;

import java.util.HashMap;

/**
 * The runtime's entry: its core handler answers the managers' events.
 */
public class EntryProxy {

    /** Event 20: for WindowMgr close the app (args its appid), for AppMgr open an app (args activity, intent, appid). */
    private static final int EVENT_APP = 20;

    private static EntryProxy sInstance;

    /** The running apps by appid, kept by WebAppActivity. */
    static final HashMap<String, IApp> sApps = new HashMap<String, IApp>();

    private final CoreHandler mCoreHandler = new CoreHandler();

    /**
     * Lazily creates the single instance; synchronized so that two threads cannot each create one.
     */
    public static synchronized EntryProxy getInstnace() {
        if (sInstance == null) {
            sInstance = new EntryProxy();
        }
        return sInstance;
    }

    public CoreHandler getCoreHandler() {
        return mCoreHandler;
    }

    public static class CoreHandler extends AbsMgr {

        /**
         * Answers exactly as processEvent does, for callers that dispatch rather than process.
         */
        public Object dispatchEvent(IMgr.MgrType type, int event, Object args) {
            return processEvent(type, event, args);
        }

        @Override
        public Object processEvent(IMgr.MgrType type, int event, Object args) {
            // Every event other than 20 gets null, whatever the manager type.
            if (event != EVENT_APP) {
                return null;
            }
            if (type == IMgr.MgrType.WindowMgr) {
                // args is used as the appid key. An appid with no running app is ignored, and the
                // result is still null.
                IApp app = sApps.get(args);
                if (app != null) {
                    app.getActivity().finish();
                }
                return null;
            }
            // the app manager opens no other app itself: the caller starts it
            return false;
        }
    }
}
