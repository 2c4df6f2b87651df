/*
 * Checks the query and URL builders for the app service. setUp sets the service base URL through
 * bundle data. tearDown removes H5A1's test marker so it cannot leak into other tests.
 */
package io.dcloud.common.constant;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Intent;
import android.os.Build;

import io.dcloud.common.adapter.util.AndroidResources;
import io.dcloud.common.adapter.util.DeviceInfo;
import io.dcloud.common.adapter.util.PlatformUtil;
import io.dcloud.common.util.BaseInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DataInterfaceTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        AndroidResources.initAndroidResources(app);
        BaseInfo.parseControl(null, null);
        DeviceInfo.initPath(app);
        // Every URL built below starts from this base, trailing slash included.
        PlatformUtil.setBundleData("pdr", "streamapp_service_url", "http://service.test:8080/");
    }

    @After
    public void tearDown() {
        BaseInfo.sAppIsTests.remove("H5A1");
    }

    @Test
    public void pathsAndUrls() {
        Intent intent = new Intent().putExtra("__start_from__", 6);
        // lt holds the launch type read from __start_from__ (6 here); from is empty because the
        // intent has no from extra.
        String query = "appid=H5A1&lt=6&from=&pn=io.dcloud.streamapp&v=1.0.0&os=" + Build.VERSION.SDK_INT;
        assertEquals(query, DataInterface.getUrlBaseData(app, "H5A1", BaseInfo.getLaunchType(intent), DataInterface.getStreamappFrom(intent)));
        // An intent without __start_from__ gives launch type "0".
        assertEquals("0", BaseInfo.getLaunchType(new Intent()));
        assertEquals("a b", DataInterface.getStreamappFrom(new Intent().putExtra("from", "a b")));
        // a test build asks the service for its test version
        BaseInfo.sAppIsTests.put("H5A1", "__am=t");
        // The package URL carries the same query with from form-encoded ("a b" becomes a+b),
        // followed by the stored test marker.
        assertEquals("http://service.test:8080/apps/H5A1/package.zip?" + query.replace("from=", "from=a+b") + "&__am=t",
                DataInterface.getWGTUrl(app, "H5A1", "6", "a b"));
        assertEquals("http://service.test:8080/apps/H5A1/icon.png?w=480", DataInterface.getIconImageUrl("H5A1", "480"));
    }
}
