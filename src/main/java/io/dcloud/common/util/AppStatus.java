/*
 * Keeps the latest status for each appid, shared across threads; setting it again replaces the old
 * value.
 */
package io.dcloud.common.util;

import java.util.HashMap;

/** Each app's state (2 downloading, 0 done). */
public class AppStatus {
    private static final HashMap<String, Integer> sStatus = new HashMap<String, Integer>();

    public static synchronized void setAppStatus(String appid, int status) {
        sStatus.put(appid, status);
    }
}
