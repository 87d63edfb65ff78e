/*
 * Uploads and downloads objects in the image store through one OSSClient, attaching the ticket
 * cached in SessionContext to each call. init must run first to create the client. Each transfer
 * goes through withTicket, which fetches a ticket first when none is cached. When a transfer fails
 * with status 403, the ticket is fetched again and the transfer is retried once with the caller's
 * own callback, so a second failure reaches the caller directly. Ticket requests are posted to the
 * main thread and run their continuation whether the fetch succeeded or not.
 */
package com.gardevik.field365.common.service.oss;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import com.alibaba.sdk.android.oss.OSSClient;
import com.alibaba.sdk.android.oss.callback.GetBytesCallback;
import com.alibaba.sdk.android.oss.callback.SaveCallback;
import com.alibaba.sdk.android.oss.model.OSSException;
import com.gardevik.field365.base.BaseRequestCallBack;
import com.gardevik.field365.common.context.SessionContext;
import com.gardevik.field365.common.exception.AppException;
import com.gardevik.field365.common.tools.JSONHelper;
import com.gardevik.field365.utils.HttpHelper;
import com.lidroid.xutils.util.LogUtils;

/**
 * 图片存储(OSS)服务
 * 访问票据(ticket2)登录后取得并缓存在SessionContext中；重启后沿用缓存的票据，票据失效(403)时重新获取一次
 */
public class AppOssService {
    private static final String OSS_ENDPOINT = "http://oss.example/oss/";
    private static final String TICKET_HEADER = "X-Oss-Ticket";
    /**
     * Status that marks the cached ticket as rejected. Any other failure is passed straight to the
     * caller.
     */
    private static final int FORBIDDEN = 403;

    private static Application application;
    /**
     * Set by init. Every transfer uses it, so calling a transfer before init finds it null.
     */
    private static OSSClient client;

    public static void init(Application app) {
        application = app;
        client = new OSSClient(OSS_ENDPOINT, TICKET_HEADER);
    }

    /**
     * 登录后取得访问票据
     */
    public static void init2() {
        init2(null);
    }

    /**
     * 取得访问票据并缓存，完成后(无论成败)执行next；请求从主线程发出
     */
    private static void init2(final Runnable next) {
        // Posting to the main looper sends the ticket request from the main thread whichever
        // thread init2 was called on, including a transfer callback.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                requestTicket(next);
            }
        });
    }

    private static void requestTicket(final Runnable next) {
        HttpHelper.getWithLogin("/api/attachment/oss/GetTicket2", null, new BaseRequestCallBack() {
            @Override
            public boolean onSuccess(String result) {
                // The ticket is the data field of the parsed reply and replaces whatever was
                // cached.
                GetTicket2Response response = JSONHelper.fromJson(result, GetTicket2Response.class);
                SessionContext.setTicket2(response.getData());
                LogUtils.d("取得OSS票据");
                // Continues the waiting transfer right after the new ticket is cached.
                if (next != null) next.run();
                return true;
            }

            @Override
            public boolean onException(AppException ex) {
                LogUtils.e("取得OSS票据失败");
                // next also runs on failure, so a waiting transfer still starts with whatever
                // ticket is cached, possibly none.
                if (next != null) next.run();
                return true;
            }
        });
    }

    /**
     * 上传本地文件，票据失效时重新取票后再试一次
     */
    public static void asyncUpload(final String filePath, final String objectKey, final SaveCallback cbk) {
        withTicket(new Runnable() {
            public void run() {
                // The ticket is read when the upload actually starts, which may be after a fetch,
                // not when asyncUpload was called.
                client.uploadInBackground(filePath, objectKey, SessionContext.getTicket2(), new SaveCallback() {
                    public void onProgress(String key, int byteCount, int totalSize) {
                        cbk.onProgress(key, byteCount, totalSize);
                    }

                    public void onFailure(String key, OSSException e) {
                        if (e.getStatusCode() != FORBIDDEN) {
                            cbk.onFailure(key, e);
                            return;
                        }
                        // Refetch, then retry once. The retry reports to cbk directly, so another
                        // 403 on it is not retried again.
                        init2(new Runnable() {
                            public void run() {
                                client.uploadInBackground(filePath, objectKey, SessionContext.getTicket2(), cbk);
                            }
                        });
                    }

                    public void onSuccess(String key) {
                        cbk.onSuccess(key);
                    }
                });
            }
        });
    }

    /**
     * 下载整个对象，票据失效时重新取票后再试一次
     */
    public static void asyncGetData(final String objectKey, final GetBytesCallback cbk) {
        withTicket(new Runnable() {
            public void run() {
                // Same flow as asyncUpload: the ticket is read at start, and there is one retry
                // after a 403, with the retry reporting straight to cbk.
                client.getInBackground(objectKey, SessionContext.getTicket2(), new GetBytesCallback() {
                    public void onProgress(String key, int byteCount, int totalSize) {
                        cbk.onProgress(key, byteCount, totalSize);
                    }

                    public void onFailure(String key, OSSException e) {
                        if (e.getStatusCode() != FORBIDDEN) {
                            cbk.onFailure(key, e);
                            return;
                        }
                        init2(new Runnable() {
                            public void run() {
                                client.getInBackground(objectKey, SessionContext.getTicket2(), cbk);
                            }
                        });
                    }

                    public void onSuccess(String key, byte[] data) {
                        cbk.onSuccess(key, data);
                    }
                });
            }
        });
    }

    /**
     * 没有缓存的票据(例如重启后未重新登录且从未取过)时先取票
     */
    private static void withTicket(Runnable action) {
        String ticket = SessionContext.getTicket2();
        // An empty ticket counts as missing, the same as null.
        if (ticket == null || "".equals(ticket)) {
            // The action runs after the fetch finishes, even when the fetch failed.
            init2(action);
        } else {
            action.run();
        }
    }
}
