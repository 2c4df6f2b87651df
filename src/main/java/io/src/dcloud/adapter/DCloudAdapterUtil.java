package io.src.dcloud.adapter;

import android.app.Activity;
import android.content.Context;

import io.dcloud.streamdownload.DownloadService;

public class DCloudAdapterUtil {
    /**
     * Callers get the download service class here to build their intents.
     */
    public static Class<?> getDownloadServiceClass() {
        return DownloadService.class;
    }

    /** The context that handles an activity's calls: the activity itself. */
    public static Context getIActivityHandler(Activity activity) {
        return activity;
    }
}
