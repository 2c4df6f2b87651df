/*
 * Checks where BaseInfo reads its switches. Bundle data set through PlatformUtil overrides the
 * manifest meta-data, and removing it falls back to the meta-data. Debug mode is re-read by
 * parseControl. Whether an app is wap2app follows its appstream.json description.
 */
package io.dcloud.common.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import io.dcloud.common.adapter.util.DeviceInfo;
import io.dcloud.common.adapter.util.PlatformUtil;

import java.io.File;
import java.io.FileWriter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BaseInfoTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        DeviceInfo.initPath(app);
    }

    @Test
    public void settingsComeFromTheBundleElseMetaData() {
        // manifest meta-data: StreamApp=true, streamapp_statistic=true, no channel
        assertTrue(BaseInfo.isStreamApp(app));
        assertTrue(BaseInfo.useStreamAppStatistic(app));
        assertFalse(BaseInfo.isForQihooHelper(app));
        // A StreamApp value of false and a channel value in bundle data override the meta-data;
        // removing StreamApp brings back the meta-data value.
        PlatformUtil.setBundleData("pdr", "StreamApp", "false");
        PlatformUtil.setBundleData("pdr", "channel", "qihoo");
        assertFalse(BaseInfo.isStreamApp(app));
        assertTrue(BaseInfo.isForQihooHelper(app));
        PlatformUtil.removeBundleData("pdr", "StreamApp");
        assertTrue(BaseInfo.isStreamApp(app));

        // ISDEBUG changes only when parseControl runs, so parseControl is called after each
        // change; the base version comes out as 1.0.0.
        PlatformUtil.setBundleData("pdr", "debug", "true");
        BaseInfo.parseControl(null, null);
        assertTrue(BaseInfo.ISDEBUG);
        assertEquals("1.0.0", BaseInfo.sBaseVersion);
        PlatformUtil.removeBundleData("pdr", "debug");
        BaseInfo.parseControl(null, null);
        assertFalse(BaseInfo.ISDEBUG);
    }

    @Test
    public void wap2appIsWhatTheAppsDescriptionSays() throws Exception {
        // With no description file, the app does not count as wap2app.
        assertFalse(BaseInfo.isWap2AppAppid("H5A1"));
        write(BaseInfo.sBaseFsAppsPath + "H5A1/appstream.json", "{\"appid\":\"H5A1\",\"type\":\"wap2app\"}");
        assertTrue(BaseInfo.isWap2AppAppid("H5A1"));
        // the copy where the app runs wins
        write(BaseInfo.sCacheFsAppsPath + "H5A1/appstream.json", "{\"appid\":\"H5A1\",\"type\":\"stream\"}");
        assertFalse(BaseInfo.isWap2AppAppid("H5A1"));
    }

    /**
     * Creates parent directories first and writes with the platform default charset.
     */
    static void write(String path, String text) throws Exception {
        new File(path).getParentFile().mkdirs();
        FileWriter w = new FileWriter(path);
        w.write(text);
        w.close();
    }
}
