/*
 * Checks two helpers: turning a stream-app link into an app id plus launch extras, and requesting
 * geolocation at most once a day. The link test expects each double-underscore query parameter to
 * become an extra and to be stripped from the data string, while ordinary parameters stay. The
 * geolocation test counts requests recorded by the prepared host service. It rewinds the stored
 * request time to force another request.
 */
package io.dcloud.appstream;

import static org.junit.Assert.*;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import io.dcloud.common.adapter.util.DeviceInfo;
import io.dcloud.stubs.AppService;
import io.dcloud.stubs.Host;

import java.util.function.Supplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StreamAppHelperTest {

    @Test
    public void linkGivesAppidAndItsArgumentsAsExtras() {
        String link = "http://example.com/s/H5A1/index.html?__am=t&__appname=Notes&__adurl=http%3A%2F%2Fad.test%2F&__direct_page=a%2Fb.html"
                + "&__launch_path=w.html&__scq=queryOnce&x=1&__sc=none";
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        assertEquals("H5A1", StreamAppHelper.getAppIdFromIntent(intent));
        assertEquals("H5A1", StreamAppHelper.resolveAppIdFromIntent(intent));
        assertTrue(intent.getBooleanExtra("__am", false));
        assertEquals("Notes", intent.getStringExtra("__name__"));
        assertEquals("none", intent.getStringExtra("__sc"));
        assertEquals("a/b.html", intent.getStringExtra("direct_page"));
        assertEquals("http://ad.test/ w.html queryOnce", intent.getStringExtra("__first_web_url__") + " "
                + intent.getStringExtra("__launch_path__") + " " + intent.getStringExtra("__scq"));
        assertEquals(6, intent.getIntExtra("__start_from__", 0));
        // After resolving, the data string keeps x=1 but loses the /s/H5A1 segment and every
        // parameter containing __.
        assertFalse(intent.getDataString().contains("s/H5A1") || intent.getDataString().contains("__"));
        assertTrue(intent.getDataString().contains("x=1"));

        intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://example.com/s/H5A2"));
        assertEquals("H5A2", StreamAppHelper.resolveAppIdFromIntent(intent));
        // A path without the /s/ segment yields no id, and its __am parameter then stays unread,
        // so no extra appears.
        intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://example.com/app/H5A2?__am=t"));
        assertNull(StreamAppHelper.resolveAppIdFromIntent(intent));
        assertFalse(intent.hasExtra("__am"));
    }

    @Test
    public void geolocationIsAskedAgainOnlyAfterADay() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppService service = Host.prepare(app);
        DeviceInfo.initPath(app);
        // Counts the location POSTs recorded so far; before is a baseline because earlier requests
        // may already be recorded.
        Supplier<Long> asked = () -> service.records().stream().filter(r -> r.startsWith("POST /device/location")).count();
        long before = asked.get();
        StreamAppHelper.initGeolocationSetting(app);
        assertTrue(Host.runUntil(() -> asked.get() > before, 10000));
        StreamAppHelper.initGeolocationSetting(app);
        // A second call on the same day must send nothing new; a one-second wait shows that no
        // request arrives.
        assertFalse(Host.runUntil(() -> asked.get() > before + 1, 1000));
        // Stamps the last request two days back (2 * 86400000 ms), so the next call is overdue and
        // asks again, after which the fresh stamp blocks a further request.
        app.getSharedPreferences("html5Geo", 0).edit().putLong("html5GeoRequestTime", System.currentTimeMillis() - 2 * 86400000L).commit();
        StreamAppHelper.initGeolocationSetting(app);
        assertTrue(Host.runUntil(() -> asked.get() > before + 1, 10000));
        StreamAppHelper.initGeolocationSetting(app);
        assertFalse(Host.runUntil(() -> asked.get() > before + 2, 1000));
    }
}
