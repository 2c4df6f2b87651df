/*
 * Wraps a stream and drops a leading UTF-8 or UTF-16 byte-order mark by reading the first three
 * bytes and pushing back only those that follow the mark.
 */
package io.dcloud.common.adapter.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;

/** Reads a stream without its byte-order mark (UTF-8 or UTF-16), if it starts with one. */
public class UnicodeInputStream extends PushbackInputStream {

    public UnicodeInputStream(InputStream in, String defaultEncoding) throws IOException {
        // A pushback buffer of 3 holds every byte read ahead.
        super(in, 3);
        byte[] head = new byte[3];
        int n = 0;
        int r;
        while (n < 3 && (r = in.read(head, n, 3 - n)) != -1) {
            n += r;
        }
        int bom = 0;
        if (n == 3 && (head[0] & 0xFF) == 0xEF && (head[1] & 0xFF) == 0xBB && (head[2] & 0xFF) == 0xBF) {
            bom = 3;
        } else if (n >= 2 && ((head[0] & 0xFF) == 0xFE && (head[1] & 0xFF) == 0xFF
                || (head[0] & 0xFF) == 0xFF && (head[1] & 0xFF) == 0xFE)) {
            bom = 2;
        }
        // For input EF BB BF 41, bom is 3 and nothing is pushed back, so the first read returns
        // 41; for a two-byte stream 41 42, both bytes go back.
        if (n > bom) {
            unread(head, bom, n - bom);
        }
    }
}
