/*
 * Queues file uploads to the OSS storage service and keeps at most two in flight. addUpload adds
 * an UploadFile and its callback to a static list, and start stores the completion callback and
 * begins work. startNextUpload takes tasks from the front and runs each on a new thread through
 * AppOssService.asyncUpload with the file's path and key. Service callbacks are posted to a
 * main-looper handler, which forwards them to the task's SaveCallback, lowers count on success or
 * failure, and calls upload again to start the next task or report completion.
 */
package com.gardevik.field365.module.bg.oss;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.alibaba.sdk.android.oss.callback.SaveCallback;
import com.alibaba.sdk.android.oss.model.OSSException;
import com.gardevik.field365.common.service.oss.AppOssService;
import com.gardevik.field365.module.bg.ICallback;
import com.lidroid.xutils.util.LogUtils;

import java.util.ArrayList;
import java.util.List;

public class OssUpload {
    private static final int THREADPOOLSIZE = 6;
    private static final int MESSAGE_POST_SUCCESS = 1;
    private static final int MESSAGE_POST_FAILE = 2;
    private static final int MESSAGE_POST_PROGRESS = 3;
    private static final int MESSAGE_POST_WAIT = 4;

    // Ready for action
    private static final int MESSAGE_POST_START = 5;

    /**
     * Bound to the main looper, so callbacks, count changes and the next upload call run on the UI
     * thread.
     */
    private static final InternalHandler sHandler = new InternalHandler();

    private static List<OssAsyncUploadTask> list = new ArrayList<OssAsyncUploadTask>();
    /**
     * The number of started uploads whose success or failure message hasn't been handled yet.
     */
    private static int count = 0;

    private static ICallback mCbk;
    private static OssUpload self;

    /**
     * Reuses one instance; each call replaces the completion callback and tries to start pending
     * uploads, so tasks added later wait until start is called again or a running upload finishes.
     */
    public static synchronized void start(ICallback cbk) {
        if (self == null) {
            self = new OssUpload();
        }
        mCbk = cbk;
        self.upload();
    }

    /**
     * Drops pending uploads only; running ones still report back and call upload.
     */
    public static void clearUpload() {
        list.clear();
    }

    /**
     * An empty queue with nothing running fires the completion callback with null right away; with
     * uploads still running it waits for their last message.
     */
    private void upload() {
        if (list.size() > 0) {
            startNextUpload();
        }
        else {
            if (mCbk != null && count == 0) {
                mCbk.doCallback(null);
            }
        }
    }

    public static int getUploadSize() {
        return list.size();
    }

    private void startNextUpload() {
        // With four queued and none running, two start now, and each later success or failure
        // message starts one more until the queue is empty.
        if (list.size() > 0 && count < 2) {
            final OssAsyncUploadTask task = list.get(0);
            list.remove(0);
            new Thread(new Runnable() {
                public void run() {
                    innerUpload(task);
                }
            }).start();
            count++;
            if (count < 2) {
                startNextUpload();
            }
        }
    }

    public static void addUpload(UploadFile pic, SaveCallback imageCallback) {
        OssAsyncUploadTask task = new OssAsyncUploadTask(pic, imageCallback);
        list.add(task);
    }

    /**
     * Posts a start message, then uploads the local file at filePath under fileKey; isThumb isn't
     * read here, and the return value is ignored by the calling thread.
     */
    public Boolean innerUpload(final OssAsyncUploadTask task) {
        postResult(MESSAGE_POST_START, task);
        AppOssService.asyncUpload(task.bgItemPic.filePath, task.bgItemPic.fileKey,
                new SaveCallback() {
                    public void onProgress(String objectKey, int byteCount, int totalSize) {
                        postResult(MESSAGE_POST_PROGRESS, task, byteCount, totalSize);
                        LogUtils.e("上传中。。。");
                    }

                    public void onFailure(String objectKey, OSSException ossException) {
                        postResult(MESSAGE_POST_FAILE, task, ossException);
                        LogUtils.e("上传失败。。。");
                    }

                    // Success carries no data, so the result holds only the task.
                    public void onSuccess(String objectKey) {
                        postResult(MESSAGE_POST_SUCCESS, task);
                        LogUtils.e("上传成功。。。");
                    }
                });
        return false;
    }

    private void postResult(int type, OssAsyncUploadTask task) {
        AsyncTaskResult result = new AsyncTaskResult(this, task);
        sendMsg(type, result);
    }

    private void postResult(int type, OssAsyncUploadTask task, int mByteCount, int mTotalSize) {
        AsyncTaskResult result = new AsyncTaskResult(this, task, mByteCount, mTotalSize);
        sendMsg(type, result);
    }

    private void postResult(int type, OssAsyncUploadTask task, OSSException ossException) {
        AsyncTaskResult result = new AsyncTaskResult(this, task, ossException);
        sendMsg(type, result);
    }

    private void sendMsg(int type, AsyncTaskResult result) {
        Message message = sHandler.obtainMessage(type, result);
        message.sendToTarget();
    }

    private static class AsyncTaskResult {

        OssUpload manager;
        OssAsyncUploadTask mTask;
        int mByteCount;
        int mTotalSize;
        OSSException mOssException;

        AsyncTaskResult(OssUpload uploadManager, OssAsyncUploadTask task) {
            mTask = task;
            manager = uploadManager;
        }

        AsyncTaskResult(OssUpload uploadManager, OssAsyncUploadTask task, int byteCount,
                int totalSize) {
            mTask = task;
            manager = uploadManager;
            mByteCount = byteCount;
            mTotalSize = totalSize;
        }

        AsyncTaskResult(OssUpload uploadManager, OssAsyncUploadTask task, OSSException ossException) {
            mTask = task;
            manager = uploadManager;
            mOssException = ossException;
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
                case MESSAGE_POST_START:

                    break;
                case MESSAGE_POST_SUCCESS:
                    if (result.mTask.cbk != null) {
                        // The object key passed on is null, not the key the service reported.
                        result.mTask.cbk.onSuccess(null);
                    }
                    count--;
                    result.manager.upload();
                    break;
                case MESSAGE_POST_FAILE:
                    if (result.mTask.cbk != null)
                        result.mTask.cbk.onFailure(null, result.mOssException);
                    count--;
                    result.manager.upload();
                    break;
                case MESSAGE_POST_PROGRESS:
                    // Progress leaves count unchanged, so it never starts another upload.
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

    private static class OssAsyncUploadTask {
        public SaveCallback cbk;
        public UploadFile bgItemPic;

        public OssAsyncUploadTask(UploadFile pic, SaveCallback imageCallback) {
            this.bgItemPic = pic;
            cbk = imageCallback;
        }
    }
}
