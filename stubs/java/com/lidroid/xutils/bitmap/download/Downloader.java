// Stand-in for xUtils 2 (not served by any registry): the pluggable source that BitmapUtils reads image bytes from, written from this app's calls.
package com.lidroid.xutils.bitmap.download;

import android.content.Context;

import com.lidroid.xutils.BitmapUtils;

import java.io.OutputStream;

public abstract class Downloader {

    private Context context;

    /**
     * Writes the image bytes for uri to outputStream.
     *
     * @return -1 on failure or cancellation, else the time (epoch ms) the result expires
     */
    public abstract long downloadToStream(String uri, OutputStream outputStream, BitmapUtils.BitmapLoadTask<?> task);

    /** Set by BitmapUtils.configDownloader. */
    public void setContext(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    /** 30 days. */
    public long getDefaultExpiry() {
        return 30L * 24 * 60 * 60 * 1000;
    }

    public int getDefaultConnectTimeout() {
        return 15 * 1000;
    }

    public int getDefaultReadTimeout() {
        return 15 * 1000;
    }
}
