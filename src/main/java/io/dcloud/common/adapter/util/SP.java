/*
 * Reads a string setting from a named bundle through PlatformUtil.
 */
package io.dcloud.common.adapter.util;

public class SP {
    public static String getBundleData(String bundle, String key) {
        return PlatformUtil.getBundleData(bundle, key);
    }
}
