/*
 * Queues byte downloads from the OSS storage service and runs at most two at a time. addDownload
 * adds tasks to a static queue; start stores the completion callback and calls download, which
 * starts queued tasks on new threads through AppOssService.asyncGetData. Each progress, failure
 * and success from the service is posted as a message to a main-looper handler, which calls the
 * task's own callback there. Each failure or success lowers count and calls download again, which
 * starts the next task or, once the queue is empty and nothing is running, calls the completion
 * callback with null.
 */
package com.gardevik.field365.module.bg.oss;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.alibaba.sdk.android.oss.callback.GetBytesCallback;
import com.alibaba.sdk.android.oss.model.OSSException;
import com.gardevik.field365.common.service.oss.AppOssService;
import com.gardevik.field365.module.bg.ICallback;
import com.lidroid.xutils.util.LogUtils;

import java.util.ArrayList;
import java.util.List;

public class OssDownload {
    private static final int THREADPOOLSIZE = 2;
    private static final int MESSAGE_POST_SUCCESS = 1;
    private static final int MESSAGE_POST_FAILE = 2;
    private static final int MESSAGE_POST_PROGRESS = 3;
    @SuppressWarnings("unused")
    private static final int MESSAGE_POST_WAIT = 4;
    // Ready for action
    private static final int MESSAGE_POST_START = 5;

    /**
     * Bound to the main looper, so task callbacks, count updates and the follow-up download call
     * all run on the UI thread, whatever thread posted the message.
     */
    private static final InternalHandler sHandler = new InternalHandler();

    /**
     * Holds pending tasks only; a task leaves this list when it starts.
     */
    private static List<OssAsyncDownloadTask> list = new ArrayList<OssAsyncDownloadTask>();
    /**
     * The number of started tasks whose failure or success message hasn't been handled yet.
     */
    private static int count = 0;

    /**
     * A completion callback shared by all runs; each start call replaces it.
     */
    private static ICallback mCbk;
    private static OssDownload self;

    private OssDownload() {}

    /**
     * Drops only pending tasks; running ones still report back and trigger download.
     */
    public static void clearDownload() {
        list.clear();
    }

    public static synchronized void start(ICallback cbk) {
        if (self == null) {
            self = new OssDownload();
        }
        mCbk = cbk;
        self.download();
    }

    /**
     * With an empty queue and nothing running, the completion callback fires right away, so start
     * on an empty queue completes at once; with tasks still running it waits for their last
     * message.
     */
    private void download() {
        if (list.size() > 0) {
            startNextDownload();
        }
        else {
            if (mCbk != null && count == 0) {
                mCbk.doCallback(null);
            }
        }
    }

    public static int getDowloadFileSize() {
        return list.size();
    }

    private void startNextDownload() {
        // With three queued and none running, this takes the first (count 1), recurses for the
        // second (count 2) and stops; the third starts when a finish message lowers count.
        if (list.size() > 0 && count < THREADPOOLSIZE) {
            final OssAsyncDownloadTask task = list.get(0);
            list.remove(0);
            new Thread(new Runnable() {
                public void run() {
                    innerDownload(task);
                }
            }).start();
            count++;
            if (count < THREADPOOLSIZE) {
                startNextDownload();
            }
        }
    }

    public static void addDownload(String fileKey, GetBytesCallback imageCallback) {
        OssAsyncDownloadTask task = new OssAsyncDownloadTask(fileKey, imageCallback);
        list.add(task);
    }

    /**
     * Posts a start message, then hands the key to the service, whose callbacks post back to the
     * handler; the thread that runs this ignores the return value.
     */
    public Boolean innerDownload(final OssAsyncDownloadTask task) {
        postResult(MESSAGE_POST_START, task);
        AppOssService.asyncGetData(task.fileKey, new GetBytesCallback() {
            public void onProgress(String objectKey, int byteCount, int totalSize) {
                postResult(MESSAGE_POST_PROGRESS, task, byteCount, totalSize);
            }

            public void onFailure(String objectKey, OSSException ossException) {
                postResult(MESSAGE_POST_FAILE, task, ossException);
                LogUtils.e("下载失败。。。");
            }

            public void onSuccess(String objectKey, byte[] data) {
                postResult(MESSAGE_POST_SUCCESS, task, data);
                LogUtils.e("下载成功。。。");
            }
        });
        return false;
    }

    private void postResult(int type, OssAsyncDownloadTask task) {
        AsyncTaskResult result = new AsyncTaskResult(this, task);
        sendMsg(type, result);
    }

    private void postResult(int type, OssAsyncDownloadTask task, int mByteCount, int mTotalSize) {
        AsyncTaskResult result = new AsyncTaskResult(this, task, mByteCount, mTotalSize);
        sendMsg(type, result);
    }

    private void postResult(int type, OssAsyncDownloadTask task, OSSException ossException) {
        AsyncTaskResult result = new AsyncTaskResult(this, task, ossException);
        sendMsg(type, result);
    }

    private void postResult(int type, OssAsyncDownloadTask task, byte[] data) {
        AsyncTaskResult result = new AsyncTaskResult(this, task, data);
        sendMsg(type, result);
    }

    private void sendMsg(int type, AsyncTaskResult result) {
        Message message = sHandler.obtainMessage(type, result);
        message.sendToTarget();
    }

    private static class AsyncTaskResult {

        OssDownload manager;
        OssAsyncDownloadTask mTask;
        int mByteCount;
        int mTotalSize;
        OSSException mOssException;
        byte[] data;

        AsyncTaskResult(OssDownload downloadManager, OssAsyncDownloadTask task) {
            mTask = task;
            manager = downloadManager;
        }

        AsyncTaskResult(OssDownload downloadManager, OssAsyncDownloadTask task, int byteCount,
                int totalSize) {
            mTask = task;
            manager = downloadManager;
            mByteCount = byteCount;
            mTotalSize = totalSize;
        }

        AsyncTaskResult(OssDownload downloadManager, OssAsyncDownloadTask task,
                OSSException ossException) {
            mTask = task;
            manager = downloadManager;
            mOssException = ossException;
        }

        public AsyncTaskResult(OssDownload downloadManager, OssAsyncDownloadTask task, byte[] bytes) {
            mTask = task;
            manager = downloadManager;
            data = bytes;
        }
    }

    private static class InternalHandler extends Handler {

        private InternalHandler() {
            super(Looper.getMainLooper());
        }

        @Override
        public void handleMessage(Message msg) {
            AsyncTaskResult result = (AsyncTaskResult) msg.obj;
            if (result != null && result.mTask != null) {
                switch (msg.what) {
                // Start messages carry no action.
                case MESSAGE_POST_START:

                    break;
                case MESSAGE_POST_SUCCESS:
                    if (result.mTask.cbk != null) {
                        // The object key passed on is null, not the key the service reported.
                        result.mTask.cbk.onSuccess(null, result.data);
                    }
                    count--;
                    result.manager.download();
                    break;
                case MESSAGE_POST_FAILE:
                    if (result.mTask.cbk != null)
                        result.mTask.cbk.onFailure(null, result.mOssException);
                    count--;
                    result.manager.download();
                    break;
                case MESSAGE_POST_PROGRESS:
                    // Progress leaves count unchanged, so it never starts another task.
                    if (result.mTask.cbk != null)
                        result.mTask.cbk.onProgress(null, result.mByteCount, result.mTotalSize);
                    break;
                default:
                    // Do nothing
                    break;
                }
            }
        }
    }

    private static class OssAsyncDownloadTask {
        public GetBytesCallback cbk;
        public String fileKey;

        public OssAsyncDownloadTask(String fileKey, GetBytesCallback imageCallback) {
            this.fileKey = fileKey;
            cbk = imageCallback;
        }
    }
}
