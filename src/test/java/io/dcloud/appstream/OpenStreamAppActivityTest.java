/*
 * Robolectric tests of how OpenStreamAppActivity opens an app by id. They cover download behind a
 * splash, immediate start, retry dialogs, test-build warnings, pending updates, the several ways
 * an id can arrive, and the geolocation setting. Host supplies an AppService that records
 * requests, plus helpers that run the looper until a condition holds. Sample apps are copied from
 * the appsDir folder. tearDown removes test-mode flags and install records for the three ids used.
 */
package io.dcloud.appstream;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.webkit.WebView;
import android.widget.TextView;

import io.dcloud.common.adapter.io.DHFile;
import io.dcloud.common.adapter.util.DeviceInfo;
import io.dcloud.common.adapter.util.PlatformUtil;
import io.dcloud.common.util.BaseInfo;
import io.dcloud.feature.internal.splash.SplashViewDBackground;
import io.dcloud.multiprocess.activity.MultiProcessBaseActivity;
import io.dcloud.stubs.AppService;
import io.dcloud.stubs.Host;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class OpenStreamAppActivityTest {
    Application app;
    AppService service;
    /**
     * Set by started to the web app intent it found, so tests can read its extras afterwards.
     */
    Intent webApp;

    @Before
    public void setUp() throws Exception {
        // Each test gets a fresh application; Host.prepare returns the service whose records()
        // lists the requests it received.
        app = RuntimeEnvironment.getApplication();
        service = Host.prepare(app);
        DeviceInfo.initPath(app);
    }

    @After
    public void tearDown() {
        for (String id : new String[]{"H5A1", "H5A2", "NOPE"}) {
            BaseInfo.sAppIsTests.remove(id);
            // Guarded because the manager instance can be null when a test never created it.
            if (StreamAppManager.getInstance() != null) {
                StreamAppManager.getInstance().deleteInstalledAppID(id);
            }
        }
    }

    OpenStreamAppActivity launch(Intent intent) {
        return Robolectric.buildActivity(OpenStreamAppActivity.class, intent).setup().get();
    }

    Intent open(String appid) {
        return new Intent(app, OpenStreamAppActivity.class).putExtra("appid", appid);
    }

    /** Runs the looper (and the download service's start commands) until the web app activity starts. */
    boolean started(String appid) {
        webApp = Host.awaitWebApp(app);
        // False when no web app started, or when it started for another id.
        return webApp != null && appid.equals(webApp.getStringExtra("appid"));
    }

    /** Puts the sample app into the cache, as a finished download leaves it. */
    static void install(String appid) throws Exception {
        // The appsDir system property can point at another sample tree. The flag file is what
        // AppStreamUtils.checkAppStatus reads as complete.
        DHFile.copyFile(System.getProperty("appsDir", "stubs/apps") + "/" + appid + "/www", BaseInfo.sCacheFsAppsPath + appid + "/www", false, true);
        new File(BaseInfo.sCacheFsAppsPath + appid + "/flag_complete.flag").createNewFile();
    }

    AlertDialog dialog() {
        // Waits, within the 30000 limit passed to Host.runUntil, until the newest dialog is
        // showing.
        Host.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing(), 30000);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    void click(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        Host.runUntil(() -> true, 0);
    }

    boolean downloadStarted() {
        // peek leaves the intent in place, so later calls see the same started service; only the
        // oldest unconsumed start is checked.
        Intent i = shadowOf(app).peekNextStartedService();
        return i != null && i.getComponent().getClassName().endsWith("DownloadService");
    }

    @Test
    public void appNotOnDeviceIsDownloadedBehindItsSplashThenStarted() {
        OpenStreamAppActivity launcher = launch(open("H5A1").putExtra("__name__", "Notes"));
        SplashViewDBackground splash = Host.find(launcher.getWindow().getDecorView(), SplashViewDBackground.class);
        // The splash shows the name passed in __name__.
        assertEquals("Notes", Host.find(splash, TextView.class).getText().toString());
        assertTrue(downloadStarted());
        assertTrue(started("H5A1"));
        String base = BaseInfo.sCacheFsAppsPath + "H5A1/";
        // The finished download leaves both the app's manifest and the completion flag in the
        // cache.
        assertTrue(new File(base + "www/manifest.json").exists() && new File(base + "flag_complete.flag").exists());
        assertTrue(launcher.isFinishing());
    }

    @Test
    public void appOnDeviceStartsAtOnce() throws Exception {
        install("H5A2");
        OpenStreamAppActivity launcher = launch(open("H5A2"));
        assertTrue(started("H5A2"));
        // getNextStartedService returning null means no service was started, so no download ran
        // for an installed app.
        assertNull(shadowOf(app).getNextStartedService());
        assertNull(Host.find(launcher.getWindow().getDecorView(), SplashViewDBackground.class));
        assertTrue(launcher.isFinishing());
    }

    @Test
    public void failedDownloadShowsDialogWhoseButtonsRetryOrGiveUp() {
        ActivityController<OpenStreamAppActivity> c = Robolectric.buildActivity(OpenStreamAppActivity.class, open("NOPE")).setup();
        OpenStreamAppActivity launcher = c.get();
        // Reopening during the download must leave exactly one bound connection.
        c.newIntent(open("NOPE")); // opened again while it downloads: the new connection replaces the old
        assertEquals(1, shadowOf(app).getBoundServiceConnections().size());
        AlertDialog first = dialog();
        // The positive button retries; the retry shows a new dialog rather than reusing the first.
        click(first, AlertDialog.BUTTON_POSITIVE);
        AlertDialog second = dialog();
        assertNotSame(first, second);
        assertFalse(launcher.isFinishing());
        click(second, AlertDialog.BUTTON_NEGATIVE);
        assertTrue(launcher.isFinishing());
    }

    @Test
    public void testBuildWarningContinuesOrFinishes() throws Exception {
        File everyAppIsTest = new File(DeviceInfo.sBaseFsRootPath + "__am_t.flag");
        // With __am_t.flag in the root path, the launch shows the test-build warning. The file is
        // deleted right after, so only this launch sees it.
        everyAppIsTest.createNewFile();
        OpenStreamAppActivity launcher = launch(open("H5A1"));
        everyAppIsTest.delete();
        click(dialog(), AlertDialog.BUTTON_NEGATIVE);
        assertTrue(launcher.isFinishing());
        // Declining the warning starts no download.
        assertFalse(downloadStarted());

        launch(open("H5A1").putExtra("__am", true));
        AlertDialog warning = dialog();
        // With the check box ticked, accepting stores __am=t in pdr under test_runingH5A1 and
        // starts the download.
        Host.find(warning.getWindow().getDecorView(), android.widget.CheckBox.class).setChecked(true);
        click(warning, AlertDialog.BUTTON_POSITIVE);
        assertEquals("__am=t", PlatformUtil.getBundleData("pdr", "test_runingH5A1"));
        assertTrue(downloadStarted());
    }

    @Test
    public void releaseOpenedAsTestAsksToSwitch() throws Exception {
        install("H5A2");
        // An installed release opened with __am asks whether to switch; declining starts the
        // release as it is.
        launch(open("H5A2").putExtra("__am", true));
        click(dialog(), AlertDialog.BUTTON_NEGATIVE);
        assertTrue(started("H5A2"));

        launch(open("H5A2").putExtra("__am", true));
        click(dialog(), AlertDialog.BUTTON_POSITIVE);
        // Accepting deletes the cached release, marks the app as a test build and downloads it
        // again before starting it.
        assertFalse(new File(BaseInfo.sCacheFsAppsPath + "H5A2/www").exists());
        assertTrue(BaseInfo.checkAppIsTest("H5A2"));
        assertTrue(started("H5A2"));
        assertTrue(new File(BaseInfo.sCacheFsAppsPath + "H5A2/www/manifest.json").exists());

        // a test build opened as release asks to switch back
        AlertDialog asked = ShadowAlertDialog.getLatestAlertDialog();
        // Opening without __am now asks to switch back, in a dialog distinct from the last one.
        launch(open("H5A2"));
        assertNotSame(asked, dialog());
    }

    @Test
    public void pendingUpdateIsAppliedOrDownloadedFirst() throws Exception {
        install("H5A1");
        new File(BaseInfo.sBaseFsAppsPath + "H5A1/update/www").mkdirs();
        DHFile.copyFile("stubs/apps/H5A1/www", BaseInfo.sBaseFsAppsPath + "H5A1/update/www", false, true);
        new File(BaseInfo.sBaseFsAppsPath + "H5A1/update/www/new.html").createNewFile();
        app.getSharedPreferences("pdr", 0).edit().putString("H5A1_smart_update_need_update", "1")
                .putBoolean("H5A1_smart_update_packge_success", true).commit();
        OpenStreamAppActivity launcher = launch(open("H5A1"));
        assertTrue(started("H5A1"));
        // The pending update is applied to the cache www at launch, as new.html shows, and both
        // keys are cleared.
        assertTrue(new File(BaseInfo.sCacheFsAppsPath + "H5A1/www/new.html").exists());
        assertFalse(app.getSharedPreferences("pdr", 0).contains("H5A1_smart_update_need_update"));
        assertFalse(app.getSharedPreferences("pdr", 0).contains("H5A1_smart_update_packge_success"));
        assertTrue(launcher.isFinishing());

        // need_update without packge_success: the launcher stays open behind a splash and
        // downloads the app again, and the fresh copy lacks new.html.
        PlatformUtil.setBundleData("pdr", "H5A1_smart_update_need_update", "1");
        launcher = launch(open("H5A1"));
        assertFalse(launcher.isFinishing());
        assertNotNull(Host.find(launcher.getWindow().getDecorView(), SplashViewDBackground.class));
        assertTrue(downloadStarted());
        assertTrue(started("H5A1"));
        assertFalse(new File(BaseInfo.sCacheFsAppsPath + "H5A1/www/new.html").exists());
    }

    @Test
    public void linkShortcutAliasAndHintFileOpenTheSameApp() throws Exception {
        install("H5A2");
        launch(new Intent(Intent.ACTION_VIEW, Uri.parse("http://example.com/s/H5A2?__appname=Weather&__launch_path=week.html")));
        assertTrue(started("H5A2"));
        assertEquals("Weather", webApp.getStringExtra("__name__"));
        assertEquals(6, webApp.getIntExtra("__start_from__", 0));
        WebView page = Host.find(Host.runWebApp(webApp).getWindow().getDecorView(), WebView.class);
        assertEquals("file://" + BaseInfo.sCacheFsAppsPath + "H5A2/www/week.html", shadowOf(page).getLastLoadedUrl());

        // short_cut_appid wins over appid, and a shortcut start is source 2.
        launch(new Intent().putExtra("from_short_cut_start", true).putExtra("short_cut_appid", "H5A2").putExtra("appid", "H5A1"));
        assertTrue(started("H5A2"));
        assertEquals(2, webApp.getIntExtra("__start_from__", 0));

        // Launching through the Subentry component opens the same installed app.
        launch(new Intent().setComponent(new ComponentName(app, "io.dcloud.streamapp.Subentry")));
        assertTrue(started("H5A2"));

        // A hint file in external storage names the app as JSON. A plain launch with no extras
        // reads it, marks the start as a shortcut and deletes the file.
        File hint = new File(Environment.getExternalStorageDirectory(), "Android/data/io.dcloud.streamapp/documents/.5eff3dce-a029-4174-95c7-c6be0ca600cb");
        hint.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(hint)) {
            out.write("{\"appid\":\"H5A2\",\"shortCut\":true}".getBytes());
        }
        launch(new Intent(app, OpenStreamAppActivity.class));
        assertTrue(started("H5A2"));
        assertTrue(webApp.getBooleanExtra("from_short_cut_start", false));
        assertFalse(hint.exists());
    }

    @Test
    public void startAsksTheServiceForTheGeolocationSetting() throws Exception {
        install("H5A2");
        int before = service.records().size();
        launch(open("H5A2"));
        // Waits, within a 10000 limit, for the answer to be stored in html5Geo.
        assertTrue(Host.runUntil(() -> app.getSharedPreferences("html5Geo", 0).contains("injectionGeolocationJS"), 10000));
        // Only requests recorded during this test are searched, and the body must begin with vd=.
        assertTrue(service.records().subList(before, service.records().size()).stream().anyMatch(r -> r.startsWith("POST /device/location\nvd=")));
        // The default true is never used, since the key's presence was asserted above.
        boolean answer = app.getSharedPreferences("html5Geo", 0).getBoolean("injectionGeolocationJS", true);
        assertEquals(answer, BaseInfo.injectionGeolocationJS);
        // Using !answer as the default makes the match fail when the broadcast lacks the extra.
        assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> "SERVER_SEND_BROAD_CAST".equals(i.getAction())
                && i.getIntExtra("FLAG", 0) == 3001 && i.getBooleanExtra("injectionGeolocationJS", !answer) == answer));
    }
}
