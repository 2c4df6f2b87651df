/*
 * Lists the entries of the base apps folder and commits one point-data record with the fixed code
 * 8, their count, and their names joined by commas.
 */
package io.dcloud.collect;

import android.content.Context;
import android.text.TextUtils;

import io.dcloud.common.util.BaseInfo;
import io.dcloud.streamdownload.utils.PointDataReporter;

import java.io.File;

/** The partner channel's collector: reports which stream apps this device holds. */
public class CollectHelper {
	private static CollectHelper instance;
	private final Context context;

	private CollectHelper(Context context) {
		// The application context is kept, so the singleton holds no activity.
		this.context = context.getApplicationContext();
	}

	public static synchronized CollectHelper getInstance(Context context) {
		if (instance == null) {
			instance = new CollectHelper(context);
		}
		return instance;
	}

	public void start() {
		String[] appids = new File(BaseInfo.sBaseFsAppsPath).list();
		// A missing folder gives null, which reports a count of 0 and an empty apps value.
		String apps = appids == null ? "" : TextUtils.join(",", appids);
		PointDataReporter.commitPointData(context, "", 8, appids == null ? 0 : appids.length, "&apps=" + apps);
	}
}
