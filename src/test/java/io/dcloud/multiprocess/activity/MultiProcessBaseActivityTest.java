/*
 * Runs the multi-process activity hosting app T1 from the cache apps path, with
 * MultiProcessService bound in-process through the shadow application. Tests build the activity,
 * mark the page loaded through its web view client, then drive the back key, exit dialog, side bar
 * and service calls. Service calls are bundles with a FLAG code. Results are read from splash and
 * side bar state, pinned shortcuts, started intents and finishing state. serve normally runs
 * before the activity is built, so the binding connects at once; one test starts it later to check
 * the rebind.
 */
package io.dcloud.multiprocess.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.nostra13.dcloudimageloader.core.ImageLoader;

import io.dcloud.appstream.StreamR;
import io.dcloud.common.DHInterface.IWebview;
import io.dcloud.common.adapter.util.DeviceInfo;
import io.dcloud.common.constant.DataInterface;
import io.dcloud.common.util.BaseInfo;
import io.dcloud.common.util.ImageLoaderUtil;
import io.dcloud.multiprocess.aidl.IMultiProcessServer;
import io.dcloud.multiprocess.service.MultiProcessService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowShortcutManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class MultiProcessBaseActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private MultiProcessService service;

    @Before
    public void placeApp() throws Exception {
        DeviceInfo.initPath(app);
        File www = new File(BaseInfo.sCacheFsAppsPath + "T1/www");
        www.mkdirs();
        Files.write(new File(www, "manifest.json").toPath(), "{\"name\":\"Test One\"}".getBytes());
        ImageLoaderUtil.initImageLoader(app);
    }

    /**
     * Registers the service binder for its component name, so bindService from the activity
     * connects to this instance, and then runs onCreate.
     */
    private void serve() {
        ServiceController<MultiProcessService> sc = Robolectric.buildService(MultiProcessService.class);
        service = sc.get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MultiProcessService.class), service.onBind(null));
        sc.create();
    }

    /**
     * Calls the service's AIDL entry directly with FLAG and APP_CLASS, as a client would, and
     * returns the reply bundle.
     */
    private Bundle send(int flag, Class<?> cls) throws Exception {
        Bundle b = new Bundle();
        b.putInt("FLAG", flag);
        b.putSerializable("APP_CLASS", cls);
        return IMultiProcessServer.Stub.asInterface(service.onBind(null)).onClientSendData2Server(b, null);
    }

    /**
     * A null quit leaves shortcutQuit unset; first sets __app_is_first_start__.
     */
    private ActivityController<MultiProcessBaseActivity> start(String quit, boolean first) {
        Intent i = new Intent(app, MultiProcessBaseActivity.class).putExtra("appid", "T1").putExtra("__app_is_first_start__", first);
        return Robolectric.buildActivity(MultiProcessBaseActivity.class, quit == null ? i : i.putExtra("shortcutQuit", quit)).setup();
    }

    private static WebView web(MultiProcessBaseActivity a) {
        return (WebView) ((ViewGroup) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
    }

    /**
     * Finishing the page load hides the splash and creates the side bar.
     */
    private MultiProcessBaseActivity loaded(ActivityController<MultiProcessBaseActivity> c) {
        WebView web = web(c.get());
        shadowOf(web).getWebViewClient().onPageFinished(web, web.getUrl());
        return c.get();
    }

    /**
     * Returns the dialog the back press opened, or null when no new dialog is showing.
     */
    private static AlertDialog backDialog(MultiProcessBaseActivity a) {
        Dialog before = ShadowDialog.getLatestDialog();
        a.onBackPressed();
        Dialog d = ShadowDialog.getLatestDialog();
        return d != before && d.isShowing() ? (AlertDialog) d : null;
    }

    @Test
    public void runsAppInSessionUntilDestroyed() throws Exception {
        serve();
        ActivityController<MultiProcessBaseActivity> c = start(null, true);
        MultiProcessBaseActivity a = c.get();
        // With the service bound, the activity reports its short class name.
        assertEquals("MultiProcessBaseActivity", a.getSDKShortCurActivityName());
        assertEquals("file://" + BaseInfo.sCacheFsAppsPath + "T1/www/index.html", shadowOf(web(a)).getLastLoadedUrl());
        assertTrue(a.mSplashShowing);
        assertNull(a.mSideBar);
        loaded(c);
        assertFalse(a.mSplashShowing);
        assertNotNull(a.mSideBar);
        Dialog d = new AlertDialog.Builder(a).create();
        d.show();
        // A recorded dialog is dismissed when the activity is destroyed, and the service's reply
        // to flag 1012 then lacks activityNameSDK.
        a.recordDialog(d);
        c.destroy();
        assertFalse(d.isShowing());
        assertFalse(send(1012, null).containsKey("activityNameSDK"));
    }

    @Test
    public void exitDialogPinsShortcutAndClosesApp() throws Exception {
        serve();
        MultiProcessBaseActivity a = loaded(start(null, true));
        AlertDialog d = backDialog(a);
        assertEquals("是否退出\"Test One\"", ((TextView) d.findViewById(StreamR.STREAMAPP_BACK_GUIDE_TITLE)).getText().toString());
        // Puts an icon in the disc cache under the icon URL for the screen width, so the confirm
        // step finds it.
        File icon = ImageLoader.getInstance().getDiscCache().get(DataInterface.getIconImageUrl("T1", a.getResources().getDisplayMetrics().widthPixels + ""));
        icon.getParentFile().mkdirs();
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, new FileOutputStream(icon));
        // Confirming pins a shortcut labelled with the app name and carrying an icon, then
        // finishes the activity.
        d.findViewById(StreamR.STREAMAPP_BACK_GUIDE_SURE).performClick();
        ShortcutManager sm = app.getSystemService(ShortcutManager.class);
        ShortcutInfo pinned = sm.getPinnedShortcuts().get(0);
        assertEquals("Test One", pinned.getShortLabel().toString());
        assertNotNull(ReflectionHelpers.callInstanceMethod(pinned, "getIcon"));
        assertTrue(a.isFinishing());

        // no shortcuts taken: the guide, then the shortcut once the user is back
        ShadowShortcutManager.reset();
        ActivityController<MultiProcessBaseActivity> c = start(null, true);
        a = loaded(c);
        // When pinning is not supported, pressing back on the dialog opens a guide and the
        // activity stays.
        shadowOf(sm).setIsRequestPinShortcutSupported(false);
        d = backDialog(a);
        d.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        Dialog guide = ShadowDialog.getLatestDialog();
        assertTrue(guide != d && guide.isShowing());
        assertFalse(a.isFinishing());
        shadowOf(sm).setIsRequestPinShortcutSupported(true);
        // Returning to the activity once pinning is supported closes the guide and finishes; a
        // second return must not pin again.
        c.pause().stop().restart();
        assertFalse(guide.isShowing());
        assertTrue(a.isFinishing());
        ShadowShortcutManager.reset();
        c.pause().stop().restart();
        assertTrue(sm.getPinnedShortcuts().isEmpty()); // the deferred shortcut is made only once
    }

    @Test
    public void exitDialogFollowsShortcutQuit() {
        serve();
        MultiProcessBaseActivity a = loaded(start(null, true));
        // Cancel keeps the app, and with the default settings the next back press offers no
        // dialog.
        backDialog(a).findViewById(StreamR.STREAMAPP_BACK_GUIDE_CANCEL).performClick();
        assertFalse(a.isFinishing());
        assertNull(backDialog(a));
        // With shortcutQuit query on a later start, the dialog returns after cancel; none never
        // shows it, and before the page loads no dialog appears.
        a = loaded(start("query", false));
        backDialog(a).findViewById(StreamR.STREAMAPP_BACK_GUIDE_CANCEL).performClick();
        assertNotNull(backDialog(a));
        assertNull(backDialog(loaded(start("none", true))));
        assertNull(backDialog(start(null, true).get()));
        a = loaded(start(null, true));
        a.onAppStop("T1");
        assertNull(backDialog(a)); // no app core: back goes on without asking
        assertTrue(a.isFinishing());
    }

    @Test
    public void serviceStartsMovesAndClosesApps() throws Exception {
        serve();
        MultiProcessBaseActivity a = start(null, false).get();
        // startApp starts the same activity class, and the new instance runs T2 even though its
        // own intent says T1.
        a.startApp(new Intent().putExtra("appid", "T2"));
        Intent i = shadowOf(app).getNextStartedActivity();
        assertEquals(MultiProcessBaseActivity.class.getName(), i.getComponent().getClassName());
        // the activity that the class creates takes up the kept intent
        MultiProcessBaseActivity b = Robolectric.buildActivity(MultiProcessBaseActivity.class, i.putExtra("appid", "T1")).setup().get();
        assertEquals("T2", b.mCurrentAppId);

        // startAppByMain targets the running instance b with the new appid; moveApp2StackTop
        // reorders T1's activity to the front.
        a.startAppByMain(new Intent().putExtra("appid", "T3"));
        i = shadowOf(app).getNextStartedActivity();
        assertEquals(b.getComponentName(), i.getComponent());
        assertEquals("T3", i.getStringExtra("appid"));
        a.moveApp2StackTop("T1");
        i = shadowOf(app).getNextStartedActivity();
        assertEquals("T1", i.getStringExtra("appid"));
        assertTrue((i.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0);

        // Flag 1014 with the activity class finishes both instances, and a's intent loses its
        // appid.
        send(1014, MultiProcessBaseActivity.class);
        assertTrue(a.isFinishing() && b.isFinishing());
        assertFalse(a.getIntent().hasExtra("appid"));
    }

    @Test
    public void serviceBroadcastsRebindAndSetGeolocation() {
        // Started before the service exists, the activity has no name until serve runs and the
        // main looper idles to complete the binding.
        MultiProcessBaseActivity a = start(null, false).get();
        assertEquals("", a.getSDKShortCurActivityName());
        serve();
        ShadowLooper.idleMainLooper();
        assertEquals("MultiProcessBaseActivity", a.getSDKShortCurActivityName());
        // Broadcast flag 3001 with injectionGeolocationJS sets the static switch, which is then
        // reset so it cannot affect other tests.
        a.sendBroadcast(new Intent("SERVER_SEND_BROAD_CAST").setPackage(a.getPackageName()).putExtra("FLAG", 3001)
                .putExtra("injectionGeolocationJS", true));
        ShadowLooper.idleMainLooper();
        assertTrue(BaseInfo.injectionGeolocationJS);
        BaseInfo.injectionGeolocationJS = false;
    }

    @Test
    public void sideBarMenuCallsPageBack() {
        serve();
        MultiProcessBaseActivity a = loaded(start(null, false));
        ViewGroup content = a.findViewById(android.R.id.content);
        // The second child of the content frame is the side bar handle; clicking it opens the side
        // bar.
        View handle = content.getChildAt(1);
        handle.performClick();
        assertTrue(a.mSideBar.isShowing());
        // Adds a menu item with callback id cb7: clicking it evaluates a script that calls back
        // with cb7 and closes the side bar, and sideBarHideMenu removes the item.
        a.sideBarShowMenu("Share", null, (IWebview) web(a), "cb7");
        ArrayList<View> found = new ArrayList<>();
        content.findViewsWithText(found, "Share", View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
        assertTrue(shadowOf(web(a)).getLastEvaluatedJavascript().contains("(\"cb7\")"));
        assertFalse(a.mSideBar.isShowing());
        a.sideBarHideMenu();
        found.clear();
        content.findViewsWithText(found, "Share", View.FIND_VIEWS_WITH_TEXT);
        assertTrue(found.isEmpty());

        handle.performClick();
        // A touch or the back key closes an open side bar, and hiding it sets the handle to GONE.
        a.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        assertFalse(a.mSideBar.isShowing());
        handle.performClick();
        a.onBackPressed();
        assertFalse(a.mSideBar.isShowing());
        a.setSideBarVisibility(View.GONE);
        assertEquals(View.GONE, handle.getVisibility());
    }
}
