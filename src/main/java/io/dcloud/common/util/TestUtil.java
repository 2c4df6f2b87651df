/*
 * Timers live in a static map by name: createPointTime starts one, point(index) marks steps,
 * point() closes and logs it, and updatePointTime reopens it for a retry. Per-app strings sit in
 * the "pdr" preferences under appid_key. checkCommitEnv stores a committed_<name> entry there, so
 * each closed timer is handed over once per app. commitActivate binds the download service, makes
 * one call and unbinds.
 */
package io.dcloud.common.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;

import io.dcloud.common.adapter.util.Logger;
import io.dcloud.streamdownload.IDownloadService;
import io.src.dcloud.adapter.DCloudAdapterUtil;

import java.util.Arrays;
import java.util.HashMap;

/** Start statistics: named point timers, per-app data in the settings, and their hand-over to the report calls. */
public class TestUtil {
    public static final String START_STREAM_APP = "start_stream_app";
    public static final String START_STREAM_APP_RETRY = "start_stream_app_retry";
    public static final String STREAM_APP_POINT = "stream_app_point";

    public static void record(String tag, String msg) {
        Logger.i(tag, msg);
    }

    /** A timer with a fixed number of points, each the time it was reached; point() closes it. */
    public static class PointTime {
        /**
         * The static accessors lock on the PointTime class while they read or change this map.
         */
        private static final HashMap<String, PointTime> sPointTimes = new HashMap<String, PointTime>();
        private final String name;
        private long start;
        /**
         * Stays 0 while the timer is open; point() sets it, and checkCommitEnv needs it to be
         * non-zero.
         */
        private long end;
        private final long[] points;

        private PointTime(String name, int count) {
            this.name = name;
            this.points = new long[count];
            this.start = System.currentTimeMillis();
        }

        public static synchronized boolean hasPointTime(String name) {
            return sPointTimes.containsKey(name);
        }

        public static synchronized PointTime getPointTime(String name) {
            return sPointTimes.get(name);
        }

        public static synchronized void createPointTime(String name, int points) {
            // Using the same name again replaces the old timer and its points.
            sPointTimes.put(name, new PointTime(name, points));
        }

        /** Starts the timer over (a retry). */
        public static synchronized void updatePointTime(String name) {
            // createPointTime must have run for name, or p is null and this throws
            // NullPointerException.
            PointTime p = sPointTimes.get(name);
            p.start = System.currentTimeMillis();
            p.end = 0;
            Arrays.fill(p.points, 0);
        }

        public void point() {
            end = System.currentTimeMillis();
            record(name, "points " + Arrays.toString(points) + " from " + start + " to " + end);
        }

        public void point(int index) {
            point(index, System.currentTimeMillis());
        }

        public void point(int index, long time) {
            // index must be below the count given at creation, for example 0..2 for 3 points.
            points[index] = time;
        }

        public static boolean hasStreamAppStatus(Context context, String appid, String status) {
            // Any non-empty stored value counts.
            return !TextUtils.isEmpty(getData(context, appid, status));
        }

        public static String getData(Context context, String appid, String key) {
            // Keys join appid and key with an underscore, so A1 and installed give A1_installed.
            return context.getSharedPreferences("pdr", Context.MODE_PRIVATE).getString(appid + "_" + key, null);
        }

        public static void saveData(Context context, String appid, String key, String value) {
            // commit writes at once, so a read straight after sees the value.
            context.getSharedPreferences("pdr", Context.MODE_PRIVATE).edit().putString(appid + "_" + key, value).commit();
        }

        public static void addErrorInfo(DCErrorInfo info) {
            Logger.e("TestUtil", "error " + info.code + " at step " + info.step);
        }

        /** A closed record of name, not yet handed over for this app: true once, then it counts as handed over. */
        public static boolean checkCommitEnv(Context context, String appid, String name) {
            PointTime p = getPointTime(name);
            if (p == null || p.end == 0 || hasStreamAppStatus(context, appid, "committed_" + name)) {
                return false;
            }
            // The marker is stored before true is returned, so the same app and name give false
            // the next time.
            saveData(context, appid, "committed_" + name, "1");
            return true;
        }

        /** Reports the app's activation through the download service. */
        public static void commitActivate(Context handler, final String appid, String version) {
            final Context app = handler.getApplicationContext();
            // For example, version 1.0 in package p.q gives &v=1.0&pn=p.q.
            final String data = "&v=" + version + "&pn=" + app.getPackageName();
            app.bindService(new Intent(app, DCloudAdapterUtil.getDownloadServiceClass()), new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName name, IBinder service) {
                    try {
                        // Runs once the bind completes; the connection then unbinds itself, so
                        // each report binds the service afresh.
                        IDownloadService.Stub.asInterface(service).commitActivateData(appid, data);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                    app.unbindService(this);
                }

                @Override
                public void onServiceDisconnected(ComponentName name) {
                }
            }, Context.BIND_AUTO_CREATE);
        }
    }

    /** Per-app timers (wap2app starts). */
    public static class PointTimeExt {
        /**
         * Holds the last mark per appid in epoch milliseconds; point overwrites it and del drops
         * it.
         */
        private static final HashMap<String, Long> sTimes = new HashMap<String, Long>();

        public static synchronized void del(String appid) {
            sTimes.remove(appid);
        }

        public static synchronized void point(String appid) {
            sTimes.put(appid, System.currentTimeMillis());
        }
    }

    public static class DCErrorInfo {
        final int code;
        final int step;

        public DCErrorInfo(int code, int step) {
            this.code = code;
            this.step = step;
        }
    }
}
