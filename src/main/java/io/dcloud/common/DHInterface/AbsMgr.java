package io.dcloud.common.DHInterface;

/**
 * A manager of the runtime that answers events, such as the one that hands features their mFeatureMgr.
 */
public abstract class AbsMgr {

    /**
     * What args holds and what comes back depend on the manager type and the event.
     */
    public abstract Object processEvent(IMgr.MgrType type, int event, Object args);
}
