/*
 * handle is synchronized, so the session list changes one client message at a time; the reply
 * Bundle is empty except for 1007 and 1012. List order records recency: registering (10005) or
 * bringing an app forward (1010) moves a session to the end, and 1012 reads the last one. 1007 and
 * 1008 choose a class through assign, which saves the launch intent for that class.
 */
package io.dcloud.multiprocess.service;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import io.dcloud.common.adapter.util.Logger;
import io.dcloud.common.util.BaseInfo;
import io.dcloud.common.util.FileUtil;
import io.dcloud.multiprocess.aidl.IMultiProcessClient;
import io.dcloud.multiprocess.aidl.IMultiProcessServer;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Keeps which activity class runs which apps (one session per client activity) and starts,
 * moves and closes them on the clients' messages (FLAG in the bundle).
 */
public class MultiProcessService extends Service {

    private static class Session {
        /**
         * Sessions are matched to callers by this client's binder.
         */
        IMultiProcessClient client;
        Class<?> cls;
        final ArrayList<String> appIds = new ArrayList<String>();
    }

    /** The sessions, the most recently started or moved last. */
    private final ArrayList<Session> mSessions = new ArrayList<Session>();

    private final IMultiProcessServer.Stub mBinder = new IMultiProcessServer.Stub() {
        @Override
        public Bundle onClientSendData2Server(Bundle bundle, IMultiProcessClient client) throws RemoteException {
            return handle(bundle, client);
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // clients that lost the service bind again
        Intent intent = new Intent("SERVER_SEND_BROAD_CAST");
        intent.setPackage(getPackageName());
        intent.putExtra("FLAG", 3000);
        sendBroadcast(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    private synchronized Bundle handle(Bundle bundle, IMultiProcessClient client) throws RemoteException {
        int flag = bundle.getInt("FLAG");
        Logger.d("multi_process", "MultiProcessService.handle FLAG=" + flag);
        Bundle reply = new Bundle();
        switch (flag) {
            case 10005: {
                // A client that registers again keeps its session and its earlier app ids.
                Session s = sessionOf(client);
                if (s == null) {
                    s = new Session();
                    s.client = client;
                }
                mSessions.remove(s);
                // Moving the session to the end marks it as the most recent.
                mSessions.add(s);
                s.cls = (Class<?>) bundle.getSerializable("APP_CLASS");
                s.appIds.addAll(Arrays.asList(bundle.getStringArray("APP_IDS")));
                break;
            }
            case 1001:
                // An unknown client gives null, and removing null has no effect.
                mSessions.remove(sessionOf(client));
                break;
            case 1007:
                // The bundle is wrapped in an intent so assign can read its appid and save it as a
                // launch intent.
                reply.putSerializable("APP_CLASS", assign(new Intent().putExtras(bundle)));
                break;
            case 1008: {
                Intent intent = bundle.getParcelable("intent");
                intent.setClass(this, assign(intent));
                // A service has no task of its own, so the activity needs a new task.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                break;
            }
            case 1010: {
                Session s = sessionOf(bundle.getString("appid"));
                if (s != null) {
                    mSessions.remove(s);
                    mSessions.add(s);
                    // REORDER_TO_FRONT brings a running instance of the class forward rather than
                    // stacking a new one.
                    startActivity(new Intent(this, s.cls).putExtra("appid", bundle.getString("appid"))
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
                }
                break;
            }
            case 1012:
                if (!mSessions.isEmpty()) {
                    reply.putString("activityNameSDK", mSessions.get(mSessions.size() - 1).cls.getSimpleName());
                }
                break;
            case 1014: {
                Object cls = bundle.getSerializable("APP_CLASS");
                Bundle finish = new Bundle();
                finish.putInt("FLAG", 2001);
                for (Session s : mSessions) {
                    // Classes compare by identity; each session running that class is sent FLAG
                    // 2001.
                    if (s.cls == cls) {
                        s.client.onServerSendData2Client(finish);
                    }
                }
                break;
            }
            default:
                break;
        }
        return reply;
    }

    /**
     * The class that runs the intent's app: the one whose session has it, else the class that runs
     * web apps. The intent is kept under the class's name for the activity to take up on create.
     */
    private Class<?> assign(Intent intent) {
        String appid = intent.getStringExtra("appid");
        Session s = sessionOf(appid);
        Class<?> cls;
        try {
            // An app that no session holds goes to the class named by getRunningActivity; a name
            // that does not load becomes IllegalStateException.
            cls = s != null ? s.cls : Class.forName(BaseInfo.getRunningActivity(this));
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        // Saved under the class's full name, so a later assign to the same class overwrites it.
        FileUtil.writeData2Disk(this, cls.getName(), intent.toUri(0));
        return cls;
    }

    private Session sessionOf(IMultiProcessClient client) {
        for (Session s : mSessions) {
            // Proxies for one client can differ between calls, so the binders behind them are
            // compared.
            if (s.client.asBinder() == client.asBinder()) {
                return s;
            }
        }
        return null;
    }

    private Session sessionOf(String appid) {
        for (Session s : mSessions) {
            // The first session in list order that holds the id wins.
            if (s.appIds.contains(appid)) {
                return s;
            }
        }
        return null;
    }
}
