// Stand-in for xUtils 2 (not served by any registry): quiet close of streams and cursors, written from this app's calls.
package com.lidroid.xutils.util;

import java.io.Closeable;

public class IOUtils {

    private IOUtils() {
    }

    /** Closes the stream or cursor, ignoring null and any error. */
    public static void closeQuietly(Closeable closeable) {
        if (closeable == null) return;
        try {
            closeable.close();
        } catch (Throwable ignored) {
            // nothing to do
        }
    }
}
