package io.dcloud.qihoo;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import io.dcloud.common.adapter.util.PlatformUtil;
import io.dcloud.streamdownload.utils.PointDataReporter;

/** The partner channel's helper: reports this device once (kept in "pdr" _dpush_collected_). */
public class QihooHelper {
	private static final QihooHelper instance = new QihooHelper();
	private Context context;

	public static QihooHelper getInstance() {
		return instance;
	}

	public void init(Context context) {
		// The application context is used because the helper is a process-wide singleton.
		this.context = context.getApplicationContext();
	}

	/** the service's periodic wake-up: collects when that has not been done yet */
	public void onLoop() {
		// Once the flag is set, the loop stops collecting; collect() itself does not check the
		// flag.
		if (TextUtils.isEmpty(PlatformUtil.getBundleData("pdr", "_dpush_collected_"))) {
			collect();
		}
	}

	/**
	 * init must have run before this, or context is null.
	 */
	public void collect() {
		// The model is URL-encoded because it may contain spaces; os is the API level, e.g.
		// &os=30.
		PointDataReporter.commitPointData(context, "", 9, 0, "&pn=" + context.getPackageName() + "&md=" + Uri.encode(Build.MODEL)
				+ "&os=" + Build.VERSION.SDK_INT);
		// The flag is set as soon as the call returns.
		PlatformUtil.setBundleData("pdr", "_dpush_collected_", "1");
	}
}
