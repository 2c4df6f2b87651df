/*
 * Base of the downloads the task managers queue: subclasses supply download(), and this class
 * holds the shared fields, opens connections with fixed timeouts and orders tasks for a
 * single-thread executor. cancel sets CANCELED and disconnects the current connection; from then
 * on canStart reports false.
 */
package io.dcloud.streamdownload;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

/** A download run by a task manager's queue: higher priority first, then in order of arrival. */
public abstract class StreamDownloadTask implements Runnable, Comparable<StreamDownloadTask> {
	/**
	 * Shared by all tasks, so each task's order is unique and rises with creation; it breaks ties
	 * between equal priorities.
	 */
	private static final AtomicLong sequence = new AtomicLong();

	protected Context context;
	protected String url;
	protected String filePath;
	protected String hash;
	protected DownloadListener listener;
	protected volatile TaskState state = TaskState.WAITING;
	volatile int priority;
	private final long order = sequence.incrementAndGet();
	/**
	 * Volatile so that cancel on another thread sees the connection the worker opened; only the
	 * most recently opened one is kept.
	 */
	private volatile HttpURLConnection connection;

	public StreamDownloadTask(Context context, String url, String filePath, int priority, String hash, boolean replace, DownloadListener listener, String md5, boolean must) {
		this.context = context;
		this.url = url;
		this.filePath = filePath;
		this.priority = priority;
		this.hash = hash;
		this.listener = listener;
		if (replace) {
			new File(filePath).delete();
		}
	}

	protected boolean canStart() {
		return state == TaskState.WAITING;
	}

	protected void finish() {
		if (connection != null) {
			connection.disconnect();
		}
	}

	protected abstract int download();

	protected HttpURLConnection openConnection(String url) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(15000);
		conn.setReadTimeout(30000);
		connection = conn;
		return conn;
	}

	/** Stops the task: a waiting one never starts, a running one loses its connection. */
	void cancel() {
		state = TaskState.CANCELED;
		finish();
	}

	@Override
	public int compareTo(StreamDownloadTask o) {
		// Example: priorities 5 and 3 give compare(3, 5) = -1, so the priority-5 task sorts first;
		// at equal priority the lower order, created earlier, goes first.
		return o.priority != priority ? Integer.compare(o.priority, priority) : Long.compare(order, o.order);
	}

	static ThreadPoolExecutor newQueue() {
		// One core and one maximum thread: tasks run one after another, and tasks arriving while
		// one runs wait in the priority queue, ordered by compareTo.
		ThreadPoolExecutor executor = new ThreadPoolExecutor(1, 1, 30, TimeUnit.SECONDS, new PriorityBlockingQueue<Runnable>());
		executor.allowCoreThreadTimeOut(true);
		return executor;
	}

	/** Gives a task a new priority; a waiting task takes its new place in the queue. */
	static void reorder(ThreadPoolExecutor executor, StreamDownloadTask task, int priority) {
		// remove succeeds only while the task still sits in the queue. It has to come out before
		// its priority changes, because the heap does not re-sort an element in place. A running
		// or finished task just keeps the new value.
		boolean waiting = executor.remove(task);
		task.priority = priority;
		if (waiting) {
			executor.execute(task);
		}
	}
}
