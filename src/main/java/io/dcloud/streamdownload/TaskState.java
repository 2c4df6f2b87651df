/*
 * Lifecycle states of a download task; every task starts in WAITING.
 */
package io.dcloud.streamdownload;

public enum TaskState {
	WAITING, UNFINISHED_EXECUTING, FINISHED_SUCCESS, FINISHED_FAIL, CANCELED
}
