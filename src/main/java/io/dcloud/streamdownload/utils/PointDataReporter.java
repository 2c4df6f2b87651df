/*
 * Builds form-encoded bodies for three kinds of statistics and sends each on a new thread; no
 * result reaches the caller and nothing is retried.
 */
package io.dcloud.streamdownload.utils;

import android.content.Context;
import android.net.Uri;

import io.dcloud.common.constant.StringConst;
import io.dcloud.common.util.NetTool;

import java.util.HashMap;

/** Posts statistics to the service's collect/point and collect/activate endpoints, off the caller's thread. */
public class PointDataReporter {
	public static void commitPointData(Context context, String appid, int type, int code, String data) {
		// type and code go in as plain numbers, and data is appended as given, unencoded, right
		// after the c field; null adds nothing.
		post("collect/point", "appid=" + Uri.encode(appid) + "&t=" + type + "&c=" + code + (data == null ? "" : data));
	}

	public static void commitPointData(Context context, String appid, String yaoqingA, String action, int actionType, String activateType, String activateData) {
		// Every text field except the package name is URI-encoded.
		post("collect/point", "appid=" + Uri.encode(appid) + "&yqa=" + Uri.encode(yaoqingA) + "&action=" + Uri.encode(action)
				+ "&at=" + actionType + "&act=" + Uri.encode(activateType) + "&acd=" + Uri.encode(activateData)
				+ "&pn=" + context.getPackageName());
	}

	public static void commitActivateData(Context context, String appid, String data) {
		post("collect/activate", "appid=" + Uri.encode(appid) + "&pn=" + context.getPackageName() + "&d=" + Uri.encode(data));
	}

	private static void post(final String path, final String body) {
		final String url = StringConst.STREAMAPP_KEY_BASESERVICEURL() + path;
		new Thread() {
			public void run() {
				HashMap<String, String> headers = new HashMap<String, String>();
				headers.put("Content-Type", "application/x-www-form-urlencoded");
				// A null response from NetTool.httpPost counts as a failure and is only logged
				// with the URL.
				if (NetTool.httpPost(url, body, headers) == null) {
					DownloadLog.log("report failed: " + url);
				}
			}
		}.start();
	}
}
