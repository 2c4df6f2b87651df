package io.dcloud.streamdownload;

/**
 * The managers shown treat result 1 as success and any other value as failure.
 */
public interface DownloadListener {
	/** result: 1 ok, 2 failed, 3 not found; status: the download's own code */
	void onDownloadResult(String url, String filePath, String hash, int result, int status);
}
