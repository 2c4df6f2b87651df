/*
 * Runs StreamJsonDownloadTask synchronously with run() against the stub server and checks the
 * result and status its callback reports. The cases are: storage removed, no active network, a
 * 404, an unknown host with and without a backup host, and an existing file of the same or a
 * different length.
 */
package io.dcloud.streamdownload;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.ConnectivityManager;
import android.os.Environment;

import io.dcloud.stubs.Host;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StreamJsonDownloadTaskTest {
    private Application app;
    private String got;

    /** runs one download here and now: "result/status url" */
    private String run(String url, String path) {
        // The callback's first, fourth and fifth parameters are the URL, result and status,
        // formatted by run as "result/status url". The callback's URL is the one actually fetched,
        // which is why the backup-host case reports the stub URL.
        new StreamJsonDownloadTask(app, url, path, 1, "h", false, (u, p, h, result, status) -> got = result + "/" + status + " " + u,
                null, false).run();
        return got;
    }

    @Test
    public void downloadRules() throws Exception {
        app = RuntimeEnvironment.getApplication();
        String base = Host.prepare(app).baseUrl();
        String icon = base + "apps/H5A1/icon.png";
        String path = app.getCacheDir() + "/t/icon.png";

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        // With external storage reported as removed, the download is expected to give 2/4. With no
        // active network, it is expected to give 2/20.
        assertEquals("2/4 " + icon, run(icon, path));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        assertEquals("2/20 " + icon, run(icon, path));
        Host.prepare(app); // the network back

        // The stub server answers 404 for NONE, and the test expects 3/5.
        assertEquals("3/5 " + base + "apps/NONE/icon.png", run(base + "apps/NONE/icon.png", path));

        // an unknown host is tried once more on the backup host
        String elsewhere = "http://no-such-host.invalid:8/apps/H5A1/icon.png";
        // A name under .invalid cannot resolve, so with no backup host the result is 2/21. Once
        // streamapp_backup_host is set to base, the same path apps/H5A1/icon.png is fetched from
        // base and reported as the icon URL with 1/0.
        assertEquals("2/21 " + elsewhere, run(elsewhere, path));
        app.getSharedPreferences("pdr", 0).edit().putString("streamapp_backup_host", base).commit();
        assertEquals("1/0 " + icon, run(elsewhere, path));
        app.getSharedPreferences("pdr", 0).edit().remove("streamapp_backup_host").commit();

        // an existing file of the same length is kept, one of another length is replaced
        byte[] same = new byte[(int) new File(path).length()];
        Files.write(new File(path).toPath(), same);
        assertEquals("1/1 " + icon, run(icon, path));
        assertArrayEquals(same, Files.readAllBytes(new File(path).toPath()));
        Files.write(new File(path).toPath(), new byte[3]);
        assertEquals("1/0 " + icon, run(icon, path));
        assertTrue(new File(path).length() == same.length);
    }
}
