package io.dcloud.common.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class IOUtil {
    /** The rest of the stream, whole; the caller closes it. */
    public static byte[] getBytes(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // 8192 is only the chunk size; the result grows to any length.
        byte[] buffer = new byte[8192];
        int n;
        // This blocks until the stream reports its end (-1), so give it only streams that end.
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
