// Stand-in for xUtils 2 (not served by any registry): loads images through the configured Downloader off the UI thread and hands them to a callback, written from this app's calls.
package com.lidroid.xutils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.lidroid.xutils.bitmap.BitmapCommonUtils;
import com.lidroid.xutils.bitmap.BitmapDisplayConfig;
import com.lidroid.xutils.bitmap.callback.BitmapLoadCallBack;
import com.lidroid.xutils.bitmap.callback.BitmapLoadFrom;
import com.lidroid.xutils.bitmap.core.BitmapSize;
import com.lidroid.xutils.bitmap.download.Downloader;

import java.io.ByteArrayOutputStream;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Each display starts a task for the view; binding the view to a newer display cancels the older
 * task, whose getTargetContainer() then returns null. Nothing is cached: every display reads
 * through the Downloader again.
 */
public class BitmapUtils {

    private static final ExecutorService executor = Executors.newFixedThreadPool(3, runnable -> {
        Thread thread = new Thread(runnable, "BitmapUtils");
        thread.setDaemon(true);
        return thread;
    });

    /** The latest task of each view. */
    private static final Map<View, BitmapLoadTask<?>> currentTasks = new WeakHashMap<>();

    private final Context context;
    private final BitmapDisplayConfig displayConfig = new BitmapDisplayConfig();
    private Downloader downloader;
    private Bitmap.Config bitmapConfig = Bitmap.Config.RGB_565;
    private BitmapSize maxSize;

    public BitmapUtils(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.maxSize = BitmapCommonUtils.getScreenSize(this.context);
    }

    public BitmapUtils configDownloader(Downloader downloader) {
        downloader.setContext(context);
        this.downloader = downloader;
        return this;
    }

    public BitmapUtils configDefaultBitmapConfig(Bitmap.Config config) {
        this.bitmapConfig = config;
        return this;
    }

    public BitmapUtils configDefaultBitmapMaxSize(BitmapSize size) {
        this.maxSize = size;
        return this;
    }

    /** Loads uri for container and calls back on the main thread with the bitmap or the failure. */
    public <T extends View> void display(T container, String uri, BitmapLoadCallBack<T> callBack) {
        if (container == null || callBack == null) return;
        BitmapLoadTask<T> task = new BitmapLoadTask<>(this, container, uri, callBack);
        synchronized (currentTasks) {
            BitmapLoadTask<?> previous = currentTasks.put(container, task);
            if (previous != null) {
                previous.cancelled = true;
            }
        }
        if (uri == null || uri.length() == 0 || downloader == null) {
            task.finish(null);
            return;
        }
        executor.execute(task);
    }

    public static class BitmapLoadTask<T extends View> implements Runnable {
        private final BitmapUtils owner;
        private final T container;
        private final String uri;
        private final BitmapLoadCallBack<T> callBack;
        private final Handler mainHandler = new Handler(Looper.getMainLooper());
        private volatile boolean cancelled;

        BitmapLoadTask(BitmapUtils owner, T container, String uri, BitmapLoadCallBack<T> callBack) {
            this.owner = owner;
            this.container = container;
            this.uri = uri;
            this.callBack = callBack;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        /** The view, or null once it has been bound to another display. */
        public T getTargetContainer() {
            if (cancelled) return null;
            synchronized (currentTasks) {
                return currentTasks.get(container) == this ? container : null;
            }
        }

        /** Reports download progress to the callback on the main thread. */
        public void updateProgress(final long total, final long current) {
            mainHandler.post(() -> {
                T target = getTargetContainer();
                if (target != null) {
                    callBack.onLoading(target, uri, owner.displayConfig, total, current);
                }
            });
        }

        @Override
        public void run() {
            Bitmap bitmap = null;
            try {
                if (getTargetContainer() != null) {
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    long expiry = owner.downloader.downloadToStream(uri, bytes, this);
                    if (expiry >= 0 && getTargetContainer() != null) {
                        bitmap = decode(bytes.toByteArray(), owner.maxSize, owner.bitmapConfig);
                    }
                }
            } catch (RuntimeException | OutOfMemoryError e) {
                bitmap = null;
            }
            final Bitmap result = bitmap;
            mainHandler.post(() -> finish(result));
        }

        /** On the main thread: completed or failed, if the view still shows this display. */
        void finish(Bitmap bitmap) {
            T target = getTargetContainer();
            if (target == null) return;
            synchronized (currentTasks) {
                currentTasks.remove(container);
            }
            cancelled = true;
            if (bitmap != null) {
                callBack.onLoadCompleted(target, uri, bitmap, owner.displayConfig, BitmapLoadFrom.URI);
            } else {
                callBack.onLoadFailed(target, uri, null);
            }
        }

        /** Decodes with the largest power-of-two sample size that keeps the image at least maxSize. */
        private static Bitmap decode(byte[] data, BitmapSize maxSize, Bitmap.Config config) {
            if (data.length == 0) return null;
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(data, 0, data.length, options);
            int sampleSize = 1;
            if (maxSize != null && maxSize.getWidth() > 0 && maxSize.getHeight() > 0) {
                while (options.outWidth / (sampleSize * 2) >= maxSize.getWidth()
                        && options.outHeight / (sampleSize * 2) >= maxSize.getHeight()) {
                    sampleSize *= 2;
                }
            }
            options.inJustDecodeBounds = false;
            options.inSampleSize = sampleSize;
            options.inPreferredConfig = config;
            return BitmapFactory.decodeByteArray(data, 0, data.length, options);
        }
    }
}
