/*
 * Android's part of running the program under Robolectric, shared by the launcher and the tests: a device with a
 * card and a connected network, the program's service-url setting pointed at the stand-in AppService, the
 * program's two services created and registered for binding, their start commands delivered, the web app
 * activity that the program starts created and its page loaded, and the main looper run while the program works.
 */
package io.dcloud.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import io.dcloud.multiprocess.activity.MultiProcessBaseActivity;
import io.dcloud.multiprocess.service.MultiProcessService;
import io.dcloud.streamdownload.DownloadService;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.function.BooleanSupplier;

public final class Host {
    private static AppService service;
    private static DownloadService downloadService;
    private static int startId;

    private Host() {
    }

    public static AppService prepare(Application app) throws IOException {
        if (service == null) {
            service = new AppService(new File(System.getProperty("appsDir", "stubs/apps")));
        }
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.CAMERA);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        app.getSharedPreferences("pdr", 0).edit().putString("streamapp_service_url", service.baseUrl()).commit();
        downloadService = bindable(app, DownloadService.class);
        bindable(app, MultiProcessService.class);
        return service;
    }

    private static <T extends Service> T bindable(Application app, Class<T> cls) {
        T created = Robolectric.buildService(cls).create().get();
        Intent intent = new Intent(app, cls);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, cls), created.onBind(intent));
        return created;
    }

    public static DownloadService downloadService() {
        return downloadService;
    }

    /** Hands each start command recorded for DownloadService to the live instance. */
    public static void deliverStartedServices(Application app) {
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            if (i.getComponent() != null && DownloadService.class.getName().equals(i.getComponent().getClassName())) {
                downloadService.onStartCommand(i, 0, ++startId);
            }
        }
    }

    /**
     * Runs the looper, delivering the download service's start commands, until the program starts its web app
     * activity (that intent is returned) or shows a dialog (null).
     */
    public static Intent awaitWebApp(Application app) {
        Intent[] webApp = new Intent[1];
        runUntil(() -> {
            deliverStartedServices(app);
            for (Intent next; webApp[0] == null && (next = shadowOf(app).getNextStartedActivity()) != null; ) {
                if (MultiProcessBaseActivity.class.getName().equals(next.getComponent().getClassName())) {
                    webApp[0] = next;
                }
            }
            return webApp[0] != null || (ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        }, 30000);
        return webApp[0];
    }

    /** Creates the web app activity that the program started, as Android would, and lets its page finish loading. */
    public static MultiProcessBaseActivity runWebApp(Intent webApp) {
        MultiProcessBaseActivity activity = Robolectric.buildActivity(MultiProcessBaseActivity.class, webApp).setup().get();
        WebView page = find(activity.getWindow().getDecorView(), WebView.class);
        if (page != null) {
            shadowOf(page).getWebViewClient().onPageFinished(page, shadowOf(page).getLastLoadedUrl());
            runUntil(() -> true, 0);
        }
        return activity;
    }

    /** The first view of that class in the tree below v. */
    public static <T> T find(View v, Class<T> cls) {
        if (cls.isInstance(v)) {
            return cls.cast(v);
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            T found = find(((ViewGroup) v).getChildAt(i), cls);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Runs the main looper (and its clock, along with real time) until the condition holds or ms have passed. */
    public static boolean runUntil(BooleanSupplier condition, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
    }
}
