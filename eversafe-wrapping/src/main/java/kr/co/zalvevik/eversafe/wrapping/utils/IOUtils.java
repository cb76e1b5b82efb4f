/*
 * Static stream helpers: a close that accepts null and stays quiet on failure, and a buffered copy
 * that leaves both streams open for the caller to manage.
 */
package kr.co.zalvevik.eversafe.wrapping.utils;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class IOUtils {

    /**
     * A null stream is skipped and a failed close is ignored.
     */
    public static void close(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (IOException e) {
        }
    }

    /**
     * Copies until the end of in. Neither stream is closed, so a zip stream can go on to its next
     * entry.
     */
    public static void copy(InputStream in, OutputStream out) throws IOException {
        // Each read moves at most 10240 bytes, so a 25000-byte stream takes at least three reads:
        // 10240, 10240 and 4520.
        byte[] buffer = new byte[10240];
        int len = 0;
        // Only -1, the end of the stream, stops the loop, and len bytes are written each time, so
        // a short read is copied exactly.
        while ((len = in.read(buffer)) != -1) {
            out.write(buffer, 0, len);
        }
    }
}
