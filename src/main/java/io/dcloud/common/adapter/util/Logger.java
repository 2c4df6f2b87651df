/*
 * Logs to logcat and, once initLogger has opened the file, also appends each line to log.txt under
 * the storage root. The appends run in order on a single-thread executor, so logging never waits
 * for the disk. DeviceInfo.initPath must run before initLogger, because the file path comes from
 * sBaseFsRootPath. After stopWriteLogToSdCardThread, copies stop until initLogger runs again.
 */
package io.dcloud.common.adapter.util;

import android.content.Context;
import android.util.Log;

import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** android.util.Log, plus a copy to a file on a thread of its own when the "pdr" setting log_to_file is "true". */
public class Logger {
    private static final String TAG = "Logger";
    private static ExecutorService sFileThread;
    private static Writer sFile;

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
        copy("D", tag, msg);
    }

    public static void d(String msg) {
        d(TAG, msg);
    }

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
        copy("I", tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
        copy("E", tag, msg);
    }

    public static void e(String msg) {
        e(TAG, msg);
    }

    public static synchronized void initLogger(Context context) {
        // A second call while the file is open does nothing, so only one writer and one thread
        // exist at a time.
        if (sFileThread != null || !"true".equals(PlatformUtil.getBundleData("pdr", "log_to_file"))) {
            return;
        }
        try {
            sFile = new FileWriter(DeviceInfo.sBaseFsRootPath + "log.txt", true);
            // The executor is created only after the file opens; if the open fails, sFileThread
            // stays null and every copy returns at once.
            sFileThread = Executors.newSingleThreadExecutor();
        } catch (IOException e) {
            Log.e(TAG, "log file: " + e);
        }
    }

    public static synchronized void stopWriteLogToSdCardThread() {
        if (sFileThread == null) {
            return;
        }
        final Writer file = sFile;
        // Closing is queued behind the pending writes, and the single thread runs tasks in order,
        // so every line queued before the stop is written first.
        sFileThread.execute(new Runnable() {
            public void run() {
                try {
                    file.close();
                } catch (IOException e) {
                    Log.e(TAG, "log file: " + e);
                }
            }
        });
        // shutdown still lets the queued tasks run, including the close, but refuses new ones.
        sFileThread.shutdown();
        sFileThread = null;
        sFile = null;
    }

    private static synchronized void copy(String level, String tag, String msg) {
        if (sFileThread == null) {
            return;
        }
        // Each task captures the current writer, so a later stop that clears sFile does not affect
        // lines already queued.
        final Writer file = sFile;
        // A line reads as month-day hour:minute:second.millis, then a space, level/tag, a colon
        // and the message.
        final String line = new SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.US).format(new Date()) + " " + level + "/" + tag + ": " + msg + "\n";
        sFileThread.execute(new Runnable() {
            public void run() {
                try {
                    file.write(line);
                    file.flush();
                } catch (IOException e) {
                    Log.e(TAG, "log file: " + e);
                }
            }
        });
    }
}
