package io.dcloud.common.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import io.dcloud.stubs.AppService;
import io.dcloud.stubs.Host;

import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NetToolTest {

    @Test
    public void bodyOnSuccessNullOtherwise() throws Exception {
        AppService service = Host.prepare(RuntimeEnvironment.getApplication());
        String base = service.baseUrl();
        assertTrue(new String(NetTool.httpGet(base + "apps/H5A1/appstream.json"), "UTF-8").contains("\"appid\":\"H5A1\""));
        assertNull(NetTool.httpGet(base + "apps/NONE/appstream.json")); // 404
        assertNull(NetTool.httpGet("http://127.0.0.1:1/")); // nobody there
        HashMap<String, String> headers = new HashMap<String, String>();
        headers.put("Content-Type", "application/x-www-form-urlencoded");
        assertEquals("{}", new String(NetTool.httpPost(base + "collect/crash", "msg=a%20b", headers), "UTF-8"));
        assertTrue(service.records().contains("POST /collect/crash\nmsg=a%20b"));
    }
}
