/*
 * Declares the two manager kinds, AppMgr and WindowMgr, for callers.
 */
package io.dcloud.common.DHInterface;

public interface IMgr {

    enum MgrType {
        AppMgr, WindowMgr
    }
}
