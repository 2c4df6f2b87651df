/*
 * Checks that a downloaded app moves from the base apps path into the cache apps path only once
 * its completion flag exists, with every file carried along. Also checks that a byte order mark is
 * stripped from text.
 */
package io.dcloud.common.adapter.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import io.dcloud.appstream.StreamAppHelper;
import io.dcloud.common.adapter.util.DeviceInfo;
import io.dcloud.common.util.BaseInfo;
import io.dcloud.common.util.IOUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DHFileTest {

    @Test
    public void completeAppMovesWholeToWhereItRuns() throws Exception {
        DeviceInfo.initPath(RuntimeEnvironment.getApplication());
        String base = BaseInfo.sBaseFsAppsPath + "H5A1/";
        write(base + "www/manifest.json", "{}");
        write(base + "www/css/a.css", "p{}");
        write(base + "appstream.json", "{}");
        // Without flag_complete.flag the move is refused and returns false, and no cache folder is
        // created.
        assertFalse(StreamAppHelper.moveAppToCache("H5A1")); // not complete yet: nothing moves
        assertFalse(new File(BaseInfo.sCacheFsAppsPath + "H5A1").exists());

        write(base + "flag_complete.flag", "");
        assertTrue(StreamAppHelper.moveAppToCache("H5A1")); // the call that moves it finds the app too
        String cache = BaseInfo.sCacheFsAppsPath + "H5A1/";
        assertEquals("p{}", read(cache + "www/css/a.css"));
        assertTrue(new File(cache + "flag_complete.flag").exists() && new File(cache + "appstream.json").exists());
        // Polls for up to 100 × 20 ms, two seconds in all.
        for (int i = 0; i < 100 && new File(base + "www").exists(); i++) {
            Thread.sleep(20); // the originals are deleted on a thread of their own
        }
        assertFalse(new File(base + "www").exists());
        // A repeat call after the move still returns true, because the app is already in the
        // cache.
        assertTrue(StreamAppHelper.moveAppToCache("H5A1"));
        // a description read from disk loses its byte order mark
        assertEquals("{}", StreamAppHelper.stripBom("\uFEFF{}"));
    }

    /**
     * Creates parent directories first; FileWriter writes with the platform default charset.
     */
    static void write(String path, String text) throws Exception {
        new File(path).getParentFile().mkdirs();
        FileWriter w = new FileWriter(path);
        w.write(text);
        w.close();
    }

    /**
     * Reads the whole stream through IOUtil.getBytes and decodes it as UTF-8.
     */
    static String read(String path) throws Exception {
        FileInputStream in = new FileInputStream(path);
        String s = new String(IOUtil.getBytes(in), "UTF-8");
        in.close();
        return s;
    }
}
