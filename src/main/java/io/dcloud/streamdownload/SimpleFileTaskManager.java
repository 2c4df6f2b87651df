/*
 * Downloads single files one at a time through a priority queue and reports each outcome as a
 * broadcast. addTask builds a task, records it under its url and queues it. The task's listener
 * drops that record before broadcasting, so resetPriority can only reach tasks that have not
 * finished.
 */
package io.dcloud.streamdownload;

import android.content.Context;

import io.dcloud.streamdownload.utils.AppStreamUtils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadPoolExecutor;

/** Single files (icons and the like): each result is broadcast with flag = hash, type 0. */
public class SimpleFileTaskManager {
	private final Context context;
	private final ThreadPoolExecutor queue = StreamDownloadTask.newQueue();
	private final Map<String, StreamDownloadTask> tasks = new ConcurrentHashMap<String, StreamDownloadTask>();

	public SimpleFileTaskManager(Context context) {
		this.context = context;
	}

	public void addTask(final String url, int priority, String filePath, String hash) {
		StreamDownloadTask task = new StreamJsonDownloadTask(context, url, filePath, priority, hash, false, new DownloadListener() {
			@Override
			public void onDownloadResult(String u, String path, String h, int result, int status) {
				tasks.remove(url);
				// Any result other than 1 is broadcast as status 2, including 3 (not found); appid
				// is empty and type is 0.
				AppStreamUtils.sendDownloadFinishBroadcast(context, u, path, "", h, 0, result == 1 ? 1 : 2);
			}
		}, null, false);
		tasks.put(url, task);
		queue.execute(task);
	}

	public void resetPriority(String url, int priority) {
		StreamDownloadTask task = tasks.get(url);
		if (task != null) {
			StreamDownloadTask.reorder(queue, task, priority);
		}
	}
}
