/*
 * httpGet and httpPost share request; a non-null body alone makes the request a POST, which is why
 * httpPost turns a null body into an empty one. Errors and statuses outside 200..299 are logged
 * and give null.
 */
package io.dcloud.common.util;

import io.dcloud.common.adapter.util.Logger;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/** Plain HTTP: the response body, or null on failure or a status other than 2xx. */
public class NetTool {
    /**
     * Connect and read timeouts in milliseconds: 15 seconds each.
     */
    private static final int TIMEOUT = 15000;

    public static byte[] httpGet(String url) {
        return request(url, null, null);
    }

    public static byte[] httpPost(String url, String body, HashMap<String, String> headers) {
        return request(url, body == null ? "" : body, headers);
    }

    private static byte[] request(String url, String body, HashMap<String, String> headers) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(TIMEOUT);
            conn.setReadTimeout(TIMEOUT);
            if (headers != null) {
                for (Map.Entry<String, String> h : headers.entrySet()) {
                    // Headers are set before any body is written, as the connection requires.
                    conn.setRequestProperty(h.getKey(), h.getValue());
                }
            }
            // An empty body still makes a POST, with no bytes written.
            if (body != null) {
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                OutputStream out = conn.getOutputStream();
                out.write(body.getBytes("UTF-8"));
                out.close();
            }
            int code = conn.getResponseCode();
            // For example, 304 or 404 returns null without the body being read.
            if (code < 200 || code >= 300) {
                Logger.e("NetTool", url + " -> " + code);
                return null;
            }
            InputStream in = conn.getInputStream();
            try {
                return IOUtil.getBytes(in);
            } finally {
                in.close();
            }
        } catch (Exception e) {
            Logger.e("NetTool", url + " -> " + e);
            return null;
        } finally {
            // Runs on every path, after the response stream is closed.
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
