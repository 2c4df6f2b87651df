package io.dcloud.streamdownload;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import io.dcloud.common.adapter.util.PlatformUtil;

/** Pending work of the download service: an apk left waiting for its install ("pdr" install_apk). */
public class ServiceHandler {
	private static final ServiceHandler instance = new ServiceHandler();

	public static ServiceHandler getInstance() {
		return instance;
	}

	/**
	 * Does nothing unless pdr holds an apk path under install_apk; otherwise it starts
	 * DownloadService with action install_apk and the path as extra apkPath.
	 */
	public void handle(Context context) {
		String apkPath = PlatformUtil.getBundleData("pdr", "install_apk");
		if (!TextUtils.isEmpty(apkPath)) {
			context.startService(new Intent(context, DownloadService.class).setAction("install_apk").putExtra("apkPath", apkPath));
		}
	}
}
