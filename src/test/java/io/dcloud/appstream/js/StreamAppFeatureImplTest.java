/*
 * Drives the stream-app script feature from a running page, the way a page script would call it.
 * Each test first writes T1's manifest into the cache apps path and opens an activity for T1. It
 * then calls one feature method with a JSON argument array. Results are read from intents recorded
 * as started, from the app intent's extras, from files on disk, from scripts the web view
 * evaluates, and from requests the host service records. The feature helper builds a fresh
 * instance and runs onStart before returning it.
 */
package io.dcloud.appstream.js;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import io.dcloud.EntryProxy;
import io.dcloud.WebAppActivity;
import io.dcloud.appstream.StreamAppManager;
import io.dcloud.common.DHInterface.IWebview;
import io.dcloud.common.adapter.util.DeviceInfo;
import io.dcloud.common.util.BaseInfo;
import io.dcloud.multiprocess.activity.MultiProcessBaseActivity;
import io.dcloud.streamdownload.DownloadService;
import io.dcloud.stubs.AppService;
import io.dcloud.stubs.Host;
import io.dcloud.stubs.StandInTrafficFree;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class StreamAppFeatureImplTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private AppService service;
    private IWebview page;

    /**
     * Creates missing parent directories first, so a file can go at any depth under the apps
     * paths; getBytes uses the platform default charset.
     */
    private static void put(String path, String text) throws Exception {
        File f = new File(path);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes());
    }

    /**
     * Builds the activity for appid T1 and takes the first child of the first child of the content
     * frame as the page.
     */
    private static IWebview page(Class<? extends WebAppActivity> cls) {
        WebAppActivity a = Robolectric.buildActivity(cls, new Intent().putExtra("appid", "T1")).setup().get();
        return (IWebview) ((ViewGroup) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
    }

    /**
     * Assigns the core handler and the module class names directly, then runs onStart; with no
     * arguments the feature has no module, which the second half of the traffic-free test relies
     * on.
     */
    private static StreamAppFeatureImpl feature(String... modules) {
        StreamAppFeatureImpl f = new StreamAppFeatureImpl();
        f.mFeatureMgr = EntryProxy.getInstnace().getCoreHandler();
        f.mModules = modules;
        f.onStart(RuntimeEnvironment.getApplication(), null, new String[0]);
        return f;
    }

    @Before
    public void runApp() throws Exception {
        service = Host.prepare(app);
        DeviceInfo.initPath(app);
        // The version 1.0.7 written here is what the activate test looks for in the report.
        put(BaseInfo.sCacheFsAppsPath + "T1/www/manifest.json", "{\"name\":\"Test One\",\"version\":\"1.0.7\"}");
        page = page(MultiProcessBaseActivity.class);
    }

    @Test
    public void openStartsTheAppWithItsExtras() throws Exception {
        // The icon path is relative, and the test expects it resolved against the calling app T1's
        // www directory rather than against T2.
        feature().open(page, new JSONArray("[{appid:'T2',title:'Two',icon:'img/i.png',direct_page:'d.html',extras:'k=v',"
                + "launcher:'my app',appmode:'test',splash:'x',styles:{launch_path:'p.html'}}]"));
        Intent i = shadowOf(app).getNextStartedActivity();
        // Launched from the multi-process activity, the intent targets the transfer activity,
        // which must also resolve through the package manager.
        assertEquals("io.dcloud.appstream.OpenStreamAppTransferActivity", i.getComponent().getClassName());
        assertNotNull(app.getPackageManager().resolveActivity(i, 0));
        assertEquals(BaseInfo.sCacheFsAppsPath + "T1/www/img/i.png", i.getStringExtra("app_icon"));
        // The launcher "my app" comes back form-encoded as my+app, both as __launcher__ and as
        // from; splash 'x' becomes auto; the calling app's id T1 fills the open flag.
        assertEquals("T2|Two|d.html|k=v|auto|my+app|my+app|T1|p.html|{\"launch_path\":\"p.html\"}", String.join("|",
                i.getStringExtra("appid"), i.getStringExtra("__name__"), i.getStringExtra("direct_page"),
                i.getStringExtra("__extras__"), i.getStringExtra("__splash_mode__"), i.getStringExtra("__launcher__"),
                i.getStringExtra("from"), i.getStringExtra("__from_stream_open_flag__"),
                i.getStringExtra("__launch_path__"), i.getStringExtra("__from_stream_open_style__")));
        assertTrue(i.getBooleanExtra("__am", false));

        // From a plain WebAppActivity the intent targets the running activity class instead, keeps
        // splash default, uses launcher stream when none is given, and carries no __am, icon or
        // launch path.
        feature().open(page(WebAppActivity.class), new JSONArray("[{appid:'T2',splash:'default'}]"));
        i = shadowOf(app).getNextStartedActivity();
        assertEquals(BaseInfo.getRunningActivity(app), i.getComponent().getClassName());
        assertEquals("default|stream|T1", String.join("|", i.getStringExtra("__splash_mode__"),
                i.getStringExtra("__launcher__"), i.getStringExtra("from")));
        assertFalse(i.getBooleanExtra("__am", true) || i.hasExtra("app_icon") || i.hasExtra("__launch_path__"));
    }

    @Test
    public void setRestoreStateRewritesTheAppIntent() throws Exception {
        // The feature edits this same intent object, so the extras set here are checked on i
        // afterwards.
        Intent i = page.obtainApp().obtainWebAppIntent().putExtra("__launch_path__", "old.html")
                .putExtra("__from_stream_open_style__", "{}").putExtra("__extras__", "old").putExtra("__splash_mode__", "auto");
        feature().setRestoreState(page, new JSONArray("[{styles:{launch_path:'new.html'},extras:'x=1',"
                + "splashscreen:{autoclose:false,timeout:3},splash:'default'}]"));
        assertEquals("new.html|x=1|default", String.join("|", i.getStringExtra("__launch_path__"),
                i.getStringExtra("__extras__"), i.getStringExtra("__splash_mode__")));
        assertTrue(i.getStringExtra("__from_stream_open_style__").contains("new.html"));
        // splashscreen.autoclose and timeout become their own extras; each is read with a default
        // opposite to the expected value, so a missing extra fails the test.
        assertFalse(i.getBooleanExtra("__from_stream_open_autoclose__", true));
        assertEquals(3, i.getIntExtra("__from_stream_open_timeout__", 0));

        // An empty options object removes launch path, style and splash mode, but __extras__ keeps
        // the value from the previous call.
        feature().setRestoreState(page, new JSONArray("[{}]"));
        assertFalse(i.hasExtra("__launch_path__") || i.hasExtra("__from_stream_open_style__") || i.hasExtra("__splash_mode__"));
        assertEquals("x=1", i.getStringExtra("__extras__"));
    }

    @Test
    public void removeDeletesTheInstalledApp() throws Exception {
        new StreamAppManager(page.getActivity(), BaseInfo.sBaseFsAppsPath, true);
        put(BaseInfo.sBaseFsAppsPath + "T9/www/manifest.json", "{}");
        put(BaseInfo.sCacheFsAppsPath + "T9/www/manifest.json", "{}");
        // Both the downloaded copy under the base path and the running copy under the cache path
        // must be deleted.
        feature().remove(page, new JSONArray("['T9']"));
        assertFalse(new File(BaseInfo.sBaseFsAppsPath + "T9").exists() || new File(BaseInfo.sCacheFsAppsPath + "T9").exists());
    }

    @Test
    public void preloadMovesACompleteDownloadAndStartsASilentDownload() throws Exception {
        // The flag file marks the download complete, which is what allows preload to move the app
        // into the cache path.
        for (String f : new String[] {"www/manifest.json", "flag_complete.flag", "appstream.json"}) {
            put(BaseInfo.sBaseFsAppsPath + "T8/" + f, "{}");
        }
        StreamAppFeatureImpl f = feature();
        f.preload(page, new JSONArray("['T8']"));
        assertTrue(new File(BaseInfo.sCacheFsAppsPath + "T8/www/manifest.json").exists());
        // The first started service is the activity's own binding, so it is skipped.
        Intent i = shadowOf(app).getNextStartedService(); // the activity's binding
        i = shadowOf(app).getNextStartedService();
        assertEquals(DownloadService.class.getName(), i.getComponent().getClassName());
        assertEquals("silent|T8", i.getStringExtra("mode") + "|" + i.getStringExtra("appid"));
        // No service starts for T1 (the caller itself), for a blank id or for an id that looks
        // like a relative path.
        for (String appid : new String[] {"T1", " ", "../x"}) {
            f.preload(page, new JSONArray().put(appid));
        }
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void freetrafficCallsReachTheFirstModule() throws Exception {
        // A single module class is given, so the first entry of loadModules is that module.
        StreamAppFeatureImpl f = feature(StandInTrafficFree.class.getName());
        WebView web = (WebView) page;
        for (String m : new String[] {"Request", "Bind", "Release", "Info"}) {
            // The manager's traffic-free object is cleared each round, so the check afterwards
            // shows whether this call installed it.
            TrafficFreeManager.getInstance().setTrafficFree(null);
            f.getClass().getMethod("freetraffic" + m, IWebview.class, JSONArray.class).invoke(f, page, new JSONArray().put(m));
            // The evaluated callback script holds the argument and its lowercase form.
            assertTrue(shadowOf(web).getLastEvaluatedJavascript().contains("\"" + m + "\", \"" + m.toLowerCase() + "\""));
            // Only Bind and Info leave the module installed in the manager's trafficFree field.
            assertEquals(m.equals("Bind") || m.equals("Info"),
                    f.loadModules().get(0) == ReflectionHelpers.getField(TrafficFreeManager.getInstance(), "trafficFree"));
        }
        // With the module, isValid on an empty array is false; the module-less feature below
        // answers true.
        assertFalse(f.freetrafficIsValid(page, new JSONArray()));

        TrafficFreeManager.getInstance().setTrafficFree(null);
        f = feature();
        // Without a module the calls still answer the page, and the last evaluated script names
        // Info.
        f.freetrafficBind(page, new JSONArray("['b2']"));
        f.freetrafficRequest(page, new JSONArray("['r2']"));
        assertTrue(shadowOf(web).getLastEvaluatedJavascript().contains("\"Info\""));
        assertNull(ReflectionHelpers.getField(TrafficFreeManager.getInstance(), "trafficFree"));
        assertTrue(f.freetrafficIsValid(page, new JSONArray()));
    }

    @Test
    public void activateReportsTheAppAndVersion() throws Exception {
        // Waits up to ten seconds for an activate POST carrying T1's id and the version from its
        // manifest.
        feature().activate(page, new JSONArray());
        assertTrue(Host.runUntil(() -> service.records().stream()
                .anyMatch(r -> r.startsWith("POST /collect/activate") && r.contains("appid=T1") && r.contains("1.0.7")), 10000));
    }
}
