package io.dcloud.streamdownload;

import io.dcloud.streamdownload.utils.AppidUtils;

import java.io.File;

/** One file of a page: 0 waiting, 1 loaded, 2 failed (its package came and went without it). */
public class SubTask {
	private final String appid;
	private final String path;
	private int status = 0;
	/** set once the package that brings this file has been unpacked or has failed */
	volatile boolean settled = false;

	public SubTask(String appid, String path) {
		this.appid = appid;
		this.path = path;
	}

	public void updateStatus() {
		if (new File(AppidUtils.getFilePath(path, appid)).exists()) {
			status = 1;
		} else {
			// A missing file counts as failed only after its package settled; until then it stays
			// waiting.
			status = settled ? 2 : 0;
		}
	}

	public int getStatus() {
		return status;
	}
}
