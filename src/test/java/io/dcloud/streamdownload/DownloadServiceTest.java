/*
 * Exercises DownloadService under Robolectric through its binder and its start intents, with the
 * HTTP server from Host.prepare behind it. setUp binds the service, empties the server's request
 * log and registers a receiver that appends every broadcast on the package name plus
 * AppStreamUtils.CONTRACT_BROADCAST_ACTION to results. Each test then waits on one of three
 * things: a broadcast (result), a saved stream-app status (saved), or a request the server logged
 * (count). Files are checked in place under BaseInfo.sBaseFsAppsPath and
 * BaseInfo.sCacheFsAppsPath.
 */
package io.dcloud.streamdownload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;

import io.dcloud.common.adapter.io.DHFile;
import io.dcloud.common.util.BaseInfo;
import io.dcloud.common.util.NetTool;
import io.dcloud.common.util.TestUtil;
import io.dcloud.streamdownload.utils.AppStreamUtils;
import io.dcloud.stubs.AppService;
import io.dcloud.stubs.Host;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DownloadServiceTest {
    private Application app;
    private AppService service;
    /**
     * Root URL of the stub server, ending in "/", so app resources are base + "apps/APPID/name".
     */
    private String base;
    private IDownloadService binder;
    /**
     * The receiver appends while result(), the order loop and the stream in simpleFileTask read
     * the list. A copy-on-write list lets those readers walk a snapshot without a
     * ConcurrentModificationException. Arrival order is kept, and
     * resetPriorityReordersWaitingTasks depends on it.
     */
    private final List<Intent> results = new CopyOnWriteArrayList<Intent>();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        service = Host.prepare(app);
        base = service.baseUrl();
        // The log is emptied so that count() sees only the requests made during this test.
        service.records().clear();
        binder = IDownloadService.Stub.asInterface(Host.downloadService().onBind(new Intent()));
        // The receiver is registered again for each test. Only broadcasts on this exact action
        // reach results.
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                results.add(intent);
            }
        }, new IntentFilter(app.getPackageName() + AppStreamUtils.CONTRACT_BROADCAST_ACTION));
    }

    /** the first result broadcast with this flag (and type), waited for */
    private Intent result(String flag, int type) {
        // A one-element array lets the lambda hand its match back, since a captured local cannot
        // be assigned.
        Intent[] found = new Intent[1];
        Host.runUntil(() -> {
            for (Intent i : results) {
                // Simple file tasks broadcast type 0. A missing "type" extra reads as -1, so it
                // never matches any type asked for here.
                if (flag.equals(i.getStringExtra("flag")) && i.getIntExtra("type", -1) == type) {
                    found[0] = i;
                    return true;
                }
            }
            return false;
        }, 10000);
        // The boolean from runUntil is ignored. This assert is what fails the test when no
        // matching broadcast came within the limit.
        assertNotNull("no broadcast " + flag, found[0]);
        return found[0];
    }

    private boolean saved(String appid, String key) {
        return TestUtil.PointTime.hasStreamAppStatus(app, appid, key);
    }

    @Test
    public void scheduleAppTaskReadiesTheAppThenItsPages() throws Exception {
        binder.scheduleAppTask("H5A1", "0", "test");
        // Two broadcasts are expected in turn. First comes appstreamjson of type 2 for the
        // description. Then comes appstream of type 4, whose filepath is the app's www folder; by
        // then index.html, the complete flag file and the "installed" status are all in place.
        assertEquals(1, result("appstreamjson", 2).getIntExtra("status", 0));
        Intent ready = result("appstream", 4);
        assertEquals(1, ready.getIntExtra("status", 0));
        String www = BaseInfo.sBaseFsAppsPath + "H5A1/www";
        assertEquals(www, ready.getStringExtra("filepath"));
        assertTrue(new File(www, "index.html").exists());
        assertTrue(new File(BaseInfo.sBaseFsAppsPath + "H5A1/flag_complete.flag").exists());
        assertTrue(saved("H5A1", "installed"));
        assertEquals("file://" + www + "/", binder.getAppRootUrl("H5A1"));

        // The remaining pages (about.html) arrive after the ready broadcast, so the test waits on
        // the saved "download_completed" status rather than on a broadcast.
        assertTrue(Host.runUntil(() -> saved("H5A1", "download_completed"), 10000));
        assertTrue(new File(www, "about.html").exists());
        // A full file URL of a known page is accepted even with a query string. A name the service
        // does not know is refused.
        assertTrue(binder.setCurrentPage("file://" + www + "/about.html?x=1"));
        assertFalse(binder.setCurrentPage("nowhere.html"));

        // removed tasks are forgotten; resuming goes on from the saved description with what is missing
        new File(www, "about.html").delete();
        // The status is cleared so that the check after resumeDownload shows that resuming set it
        // again.
        TestUtil.PointTime.saveData(app, "H5A1", "download_completed", "");
        binder.removeAppTask("H5A1");
        assertFalse(binder.setCurrentPage("about.html"));
        binder.resumeDownload("H5A1");
        // The resumed page download ends with an appstream broadcast of type 5.
        assertEquals(1, result("appstream", 5).getIntExtra("status", 0));
        assertTrue(saved("H5A1", "download_completed") && new File(www, "about.html").exists());
    }

    @Test
    public void missingPagesOfAnAppOnTheDeviceComeOnAFreshService() throws Exception {
        String cache = BaseInfo.sCacheFsAppsPath + "H5A2/";
        // Sets up an app as if it were already on the device. The www folder is copied into the
        // cache path, the description is fetched from the stub server, and the flag file is
        // created. One page is then deleted so that downloadPages has exactly that page to fetch.
        DHFile.copyFile(System.getProperty("appsDir", "stubs/apps") + "/H5A2/www", cache + "www", false, true);
        Files.write(new File(cache + "appstream.json").toPath(), NetTool.httpGet(base + "apps/H5A2/appstream.json"));
        new File(cache + "flag_complete.flag").createNewFile();
        File week = new File(cache + "www/week.html");
        week.delete();
        binder.downloadPages("H5A2"); // a service created in this test, as after the device restarts
        Intent done = result("appstream", 5);
        // Status and appid are joined into one string so that a failure shows both values.
        assertEquals("1 H5A2", done.getIntExtra("status", 0) + " " + done.getStringExtra("appid"));
        assertTrue(week.exists());
    }

    @Test
    public void removedAppTaskStops() throws Exception {
        binder.scheduleAppTask("H5A2", "0", "test");
        binder.removeAppTask("H5A2");
        // A condition that is never true makes runUntil simply wait the full 1500. Anything the
        // removed task still had queued would have broadcast or written www by then.
        Host.runUntil(() -> false, 1500);
        assertTrue(results.isEmpty());
        assertFalse(new File(BaseInfo.sBaseFsAppsPath + "H5A2/www").exists());
    }

    @Test
    public void unknownAppidFailsWithNotFound() throws Exception {
        binder.scheduleAppTask("NONE", "0", "test");
        // The stub server answers 404 for an appid it does not hold. The test expects that to come
        // back on the description broadcast as status 2 with code 5, carrying the appid.
        Intent failed = result("appstreamjson", 2);
        assertEquals(2, failed.getIntExtra("status", 0));
        assertEquals(5, failed.getIntExtra("code", 0));
        assertEquals("NONE", failed.getStringExtra("appid"));
    }

    @Test
    public void simpleFileTask() throws Exception {
        String path = app.getCacheDir() + "/icons/a.png";
        binder.addSimpleFileTask(base + "apps/H5A1/icon.png", 1, path, "icon-a");
        // A file task's broadcast has type 0 and carries the flag it was given. Both a 404 from
        // the server and a malformed URL are expected to give status 2.
        assertEquals(1, result("icon-a", 0).getIntExtra("status", 0));
        assertTrue(new File(path).length() > 0);
        binder.addSimpleFileTask(base + "apps/NONE/icon.png", 1, path + "2", "icon-404");
        assertEquals(2, result("icon-404", 0).getIntExtra("status", 0));
        binder.addSimpleFileTask("no url", 1, path + "3", "icon-bad");
        assertEquals(2, result("icon-bad", 0).getIntExtra("status", 0));
        // With -1 as the third argument, the wgt task is expected to be answered with type 1 and
        // status 2.
        binder.addWgtFileTask("H5A1", base + "apps/H5A1/package.zip", -1, "wgt-bad");
        assertEquals(2, result("wgt-bad", 1).getIntExtra("status", 0));
        Host.runUntil(() -> false, 1500); // a refused task is not queued as well
        // Only icon-bad and wgt-bad end in "-bad". Getting each exactly once after the wait shows
        // that neither was also queued and run later, which would have broadcast a second time.
        assertEquals("[icon-bad, wgt-bad]", results.stream().map(i -> i.getStringExtra("flag"))
                .filter(f -> f.endsWith("-bad")).collect(Collectors.toList()).toString());
    }

    @Test
    public void resetPriorityReordersWaitingTasks() throws Exception {
        String dir = app.getCacheDir() + "/order/";
        // A loopback socket on a free port that accepts the connection but never answers. Task x
        // therefore stays running until that connection is closed.
        try (ServerSocket stall = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
            binder.addSimpleFileTask("http://127.0.0.1:" + stall.getLocalPort() + "/x", 9, dir + "x", "x");
            Socket running = stall.accept(); // the only worker is busy: the next two wait
            binder.addSimpleFileTask(base + "apps/H5A1/icon.png", 1, dir + "a", "a");
            binder.addSimpleFileTask(base + "apps/H5A2/icon.png", 1, dir + "b", "b");
            // Both waiting tasks started at 1, and b is raised to 5. The test expects the higher
            // value to run first, so b goes before a.
            binder.resetSimpleFileTaskPriority(base + "apps/H5A2/icon.png", 5);
            // Closing the accepted connection ends x, which frees the worker for the reordered
            // queue. The try block then closes the listening socket too.
            running.close();
        }
        result("a", 0);
        result("b", 0);
        StringBuilder order = new StringBuilder();
        for (Intent i : results) {
            order.append(i.getStringExtra("flag"));
        }
        // results holds these three broadcasts in arrival order: x, which ended first, then b,
        // then a.
        assertEquals("xba", order.toString());
    }

    @Test
    public void wgtFileTaskInstallsOrWaitsAsUpdate() throws Exception {
        // A full package (package.zip holds every file of www) installs straight into the apps
        // path and ends with a type 4 broadcast under the given flag.
        binder.addWgtFileTask("H5A2", base + "apps/H5A2/package.zip", 0, "StreamAppWgt");
        Intent done = result("StreamAppWgt", 4);
        assertEquals(1, done.getIntExtra("status", 0));
        assertTrue(new File(BaseInfo.sBaseFsAppsPath + "H5A2/www/css/main.css").exists());
        assertTrue(saved("H5A2", "installed"));

        // H5A1/www is made in the cache path first. With it present and the flag StreamAppUpdata,
        // the package is expected under update/www instead, with the two smart-update entries set
        // in the "pdr" preferences.
        assertTrue(new File(BaseInfo.sCacheFsAppsPath + "H5A1/www").mkdirs());
        binder.addWgtFileTask("H5A1", base + "apps/H5A1/package.zip", 0, "StreamAppUpdata");
        assertEquals(1, result("StreamAppUpdata", 4).getIntExtra("status", 0));
        assertTrue(new File(BaseInfo.sBaseFsAppsPath + "H5A1/update/www/index.html").exists());
        SharedPreferences pdr = app.getSharedPreferences("pdr", 0);
        assertEquals("1", pdr.getString("H5A1_smart_update_need_update", null));
        assertTrue(pdr.getBoolean("H5A1_smart_update_packge_success", false));
    }

    @Test
    public void reportsReachTheService() throws Exception {
        // The last argument is expected to be appended to the form body as given, after appid, t
        // and c.
        binder.commitPointData0("H5A1", 2, 1, "&pn=p0");
        binder.commitPointData("H5A1", "y", "open", 3, "at", "ad");
        // Each prefix includes "\n" right after the path, so it matches only a POST with no query
        // string. The second prefix stops at at=3, so the remaining arguments are not checked.
        // Each report must be logged exactly once.
        assertTrue(Host.runUntil(() -> count("POST /collect/point\nappid=H5A1&t=2&c=1&pn=p0") == 1
                && count("POST /collect/point\nappid=H5A1&yqa=y&action=open&at=3") == 1, 10000));
    }

    private int count(String prefix) {
        int n = 0;
        for (String r : service.records()) {
            n += r.startsWith(prefix) ? 1 : 0;
        }
        return n;
    }

    private void start(Intent intent) {
        // Robolectric's startService only records the intent. Host.deliverStartedServices is what
        // passes it on to the service.
        app.startService(intent.setClass(app, DownloadService.class));
        Host.deliverStartedServices(app);
    }

    @Test
    public void startCommands() throws Exception {
        start(new Intent().putExtra("mode", "silent").putExtra("appid", "H5A2"));
        // The expected flag ends with a space and must match exactly.
        assertEquals(1, result("StreamAppUpdataPreload ", 4).getIntExtra("status", 0));
        assertTrue(new File(BaseInfo.sBaseFsAppsPath + "H5A2/www/main.html").exists());

        app.getSharedPreferences("pdr", 0).edit().putString("install_apk", "/sdcard/a.apk").commit();
        start(new Intent().putExtra("mode", "handle_service"));
        Host.deliverStartedServices(app); // the install command ServiceHandler left
        Intent installer = shadowOf(app).getNextStartedActivity();
        assertEquals("file:///sdcard/a.apk", installer.getDataString());
        assertNull(app.getSharedPreferences("pdr", 0).getString("install_apk", null));

        // With both marker extras set, the msg value is expected to be posted as the whole body of
        // /collect/crash.
        start(new Intent().putExtra("_____flag____", true).putExtra("_____error____", true).putExtra("msg", "m=boom"));
        assertTrue(Host.runUntil(() -> count("POST /collect/crash\nm=boom") == 1, 10000));
    }

    @Test
    public void partnerCollectorsRunOnlyOnTheirChannel() throws Exception {
        start(new Intent().putExtra("_____flag____", true).putExtra("_____collect____", true));
        start(new Intent().putExtra("_____flag____", true).putExtra("_____loop____", true));
        // A fixed wait. Without the channel, neither command may log any report with an empty
        // appid.
        Host.runUntil(() -> false, 500);
        assertEquals(0, count("POST /collect/point\nappid=&t="));
        app.getSharedPreferences("pdr", 0).edit().putString("channel", "qihoo").commit();
        Host.prepare(app); // a service created on that channel
        start(new Intent().putExtra("_____flag____", true).putExtra("_____collect____", true));
        // Checked without waiting, so the marker is expected to be written while the collect
        // command is delivered.
        assertEquals("1", app.getSharedPreferences("pdr", 0).getString("_dpush_collected_", null));
        assertTrue(Host.runUntil(() -> count("POST /collect/point\nappid=&t=9") == 1 && count("POST /collect/point\nappid=&t=8") == 1, 10000));
        // The marker is removed before the loop command. After it, the test expects a second t=9
        // report.
        app.getSharedPreferences("pdr", 0).edit().remove("_dpush_collected_").commit();
        start(new Intent().putExtra("_____flag____", true).putExtra("_____loop____", true));
        assertTrue(Host.runUntil(() -> count("POST /collect/point\nappid=&t=9") == 2, 10000));
        // Removes the channel again so that it does not stay set for any later code.
        app.getSharedPreferences("pdr", 0).edit().remove("channel").commit();
    }
}
