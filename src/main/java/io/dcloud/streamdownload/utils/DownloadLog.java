/*
 * Writes download messages to the debug log under the tag DownloadLog.
 */
package io.dcloud.streamdownload.utils;

import io.dcloud.common.adapter.util.Logger;

public class DownloadLog {
	public static void log(String msg) {
		Logger.d("DownloadLog", msg);
	}
}
