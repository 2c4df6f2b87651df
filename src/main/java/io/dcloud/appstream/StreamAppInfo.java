package io.dcloud.appstream;

/**
 * What the manager knows of one stream app. status: 2 downloading, 3 in the cache.
 */
public class StreamAppInfo {
    /**
     * These fields are filled from each app's manifest by StreamAppManager.checkSDStreamapps.
     */
    public String appName;
    public String version;
    public int status;
    public long lastStartTime;
    public int startCount;
}
