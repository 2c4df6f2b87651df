/*
 * With nothing overridden, the service does no work on create or destroy, refuses binding and is
 * not restarted after being killed.
 */
package io.src.dcloud.adapter;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/** A Service that hands its life cycle to the ...Impl methods subclasses override. */
public class DCloudBaseService extends Service {
    /**
     * Refers to the service itself.
     */
    public Service that = this;

    @Override
    public void onCreate() {
        // super.onCreate runs before onCreateImpl, and in onDestroy super runs after
        // onDestroyImpl, so subclass code runs inside a created service.
        super.onCreate();
        onCreateImpl();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return onStartCommandImpl(intent, flags, startId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return onBindImpl(intent);
    }

    @Override
    public void onDestroy() {
        onDestroyImpl();
        super.onDestroy();
    }

    public void onCreateImpl() {
    }

    public int onStartCommandImpl(Intent intent, int flags, int startId) {
        // START_NOT_STICKY: the system does not recreate the service after killing it unless new
        // start commands are pending.
        return START_NOT_STICKY;
    }

    public IBinder onBindImpl(Intent intent) {
        return null;
    }

    public void onDestroyImpl() {
    }
}
