/*
 * Storage checks for downloads: the state of external storage and the free space in the download
 * folder.
 */
package io.dcloud.streamdownload.utils;

import android.os.Environment;

import io.dcloud.common.util.BaseInfo;

import java.io.File;

public class StorageUtils {
	/**
	 * 10 × 1024 × 1024 = 10,485,760 bytes.
	 */
	private static final long MIN_FREE = 10L * 1024 * 1024;
	/** the folder the downloads go to */
	private static String FILE_ROOT;

	/**
	 * Must run before checkAvailableStorage, which builds a File from FILE_ROOT and would throw on
	 * null. It also creates the folder.
	 */
	public static void initFILE_ROOT() {
		FILE_ROOT = BaseInfo.sBaseFsAppsPath;
		new File(FILE_ROOT).mkdirs();
	}

	public static boolean isSDCardPresent() {
		String state = Environment.getExternalStorageState();
		// Read-only media count as present, but not as writable.
		return Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
	}

	public static boolean isSdCardWrittenable() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/** at least 10 MB free where the downloads go */
	public static boolean checkAvailableStorage() {
		return new File(FILE_ROOT).getUsableSpace() >= MIN_FREE;
	}
}
