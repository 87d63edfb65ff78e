/*
 * Uploads one image file as a multipart POST and reports each stage to an ImageCallback on the
 * main thread. upload posts a wait message and queues a Worker on a static two-thread pool. The
 * Worker runs privateUpload, which posts start, streams the body through ProgressOutHttpEntity and
 * CountingOutputStream so each write posts a progress message, and then posts success or failure.
 * Every message goes through postResult and the one static InternalHandler, so callback methods
 * run on the main looper whichever pool thread did the work.
 */
package com.gardevik.field365.utils;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.gardevik.field365.base.MyApplication;
import com.gardevik.field365.common.context.SessionContext;

import java.io.File;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.cookie.Cookie;
import org.apache.http.entity.HttpEntityWrapper;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

public class AsyncUploadTask {

    /**
     * handleMessage switches on these codes to pick the ImageCallback method, so each value must
     * stay distinct.
     */
    private static final int MESSAGE_POST_SUCCESS = 0x1;
    private static final int MESSAGE_POST_FAILE = 0x2;
    private static final int MESSAGE_POST_PROGRESS = 0x3;
    private static final int MESSAGE_POST_WAIT = 0x4;
    private static final int MESSAGE_POST_CANCLE = 0x5;
    private static final int MESSAGE_POST_PAUSE = 0x6;
    private static final int MESSAGE_POST_START = 0x7;



    /**
     * One handler per process, bound to the main looper; each message carries its own task, which
     * is how the shared handler finds the right callback.
     */
    private static final InternalHandler sHandler = new InternalHandler();
    private static final int THREADPOOLSIZE = 2;
    /**
     * Shared by all instances: at most two uploads run at once and later ones queue. After
     * shutdown() the executor rejects new tasks, so upload() can no longer start work.
     */
    private static ExecutorService service = Executors.newFixedThreadPool(THREADPOOLSIZE);

    private ImageCallback cbk;
    private String imagePath;


    private static class InternalHandler extends Handler {
        private InternalHandler() {
            super(Looper.getMainLooper());
        }

        @SuppressWarnings("unchecked")
        @Override
        public void handleMessage(Message msg) {
            // postResult builds every message, so obj is always an AsyncTaskResult<Long>; mData is
            // read only for progress.
            AsyncTaskResult<Long> result = (AsyncTaskResult<Long>) msg.obj;
            switch (msg.what) {
            case MESSAGE_POST_SUCCESS:
                result.mTask.cbk.uploadSuccess();
                break;
            case MESSAGE_POST_FAILE:
                result.mTask.cbk.uploadFaile();
                break;
            case MESSAGE_POST_PROGRESS:
                // mData is {totalSize, transferredBytes}, e.g. {2048, 512} once a quarter of a
                // 2048-byte body is written.
                result.mTask.cbk.onLoading(result.mData);
                break;
            case MESSAGE_POST_WAIT:
                result.mTask.cbk.waitUpload();
                break;
            case MESSAGE_POST_CANCLE:
                result.mTask.cbk.cancleUpload();
                break;
            case MESSAGE_POST_PAUSE:
                result.mTask.cbk.pauseUpload();
                break;
            case MESSAGE_POST_START:
                result.mTask.cbk.startUpload();
                break;
            }
        }
    }
    public AsyncUploadTask(String tempPhonePath, ImageCallback imageCallback) {
        this.imagePath = tempPhonePath;
        this.cbk = imageCallback;
    }

    /**
     * Runs on a pool thread and returns true only for HTTP 200; any other status or any exception
     * from execute posts a failure and yields false. A new DefaultHttpClient is created per call,
     * and its connection manager is shut down in finally on every path.
     */
    private Boolean privateUpload() {
        postResult(MESSAGE_POST_START);
        String uploadHost = "http://app-server.example/api/drawing/upload/UploadUserImage?fileName="
                + SessionContext.getUserId() + ".png&userID="
                + SessionContext.getUserId();
        HttpPost httpPost = new HttpPost(uploadHost);
        HttpContext httpContext = new BasicHttpContext();

        HttpClient httpClient = new DefaultHttpClient();
        List<Cookie> cookies =  MyApplication.getInstance().getCookieStore().getCookies();
        // The size check matters for toArray(new Cookie[1]): an empty list would come back as a
        // one-slot array holding null.
        if (cookies != null && cookies.size() > 0) {
            BasicCookieStore st = new BasicCookieStore();
            st.addCookies(cookies.toArray(new Cookie[1]));
            httpContext.setAttribute(ClientContext.COOKIE_STORE, st);
        }

        MultipartEntityBuilder entitys = MultipartEntityBuilder.create();
        entitys.setCharset(Charset.forName("UTF-8"));
        File file = new File(imagePath);
        // A missing file raises an IOException inside execute, which the catch-all below reports
        // as a failure.
        entitys.addPart("file", new FileBody(file));
        final HttpEntity httpEntity =  entitys.build();
        // Length of the whole encoded body, boundaries and part headers included, so it exceeds
        // the file size; progress is reported against this total.
        final long totalSize = httpEntity.getContentLength();
        ProgressOutHttpEntity progressHttpEntity = new ProgressOutHttpEntity(
                httpEntity, new ProgressListener() {
                    @Override
                    public void transferred(long transferedBytes) {
                        postResult(MESSAGE_POST_PROGRESS, totalSize, transferedBytes);
                    }
                });
        httpPost.setEntity(progressHttpEntity);

        try {
            HttpResponse response = httpClient.execute(httpPost, httpContext);
            final int statusCode = response.getStatusLine()
                    .getStatusCode();
            if (statusCode != HttpStatus.SC_OK) {
                postResult(MESSAGE_POST_FAILE);
                return false;
            } else {
                postResult(MESSAGE_POST_SUCCESS);
                return true;
            }
        } catch (ClientProtocolException e) {
            postResult(MESSAGE_POST_FAILE);
        } catch (ConnectTimeoutException e) {
            postResult(MESSAGE_POST_FAILE);
        } catch (Exception e) {
            postResult(MESSAGE_POST_FAILE);
        } finally {
            if (httpClient != null && httpClient.getConnectionManager() != null) {
                httpClient.getConnectionManager().shutdown();
            }
        }
        return false;
    }


    private Boolean privateUpload2() {
        postResult(MESSAGE_POST_START);
        postResult(MESSAGE_POST_SUCCESS);
        postResult(MESSAGE_POST_FAILE);
        return false;
    }

    /**
     * done() runs on the pool thread after Worker ends, so get() returns at once; an exception
     * thrown by Worker arrives as ExecutionException and is only printed.
     */
    public class CustomFutureTask extends FutureTask<Boolean>{

        public CustomFutureTask(Callable<Boolean> callable) {
            super(callable);
        }

        @Override
        protected void done() {
            super.done();
            try {
                Log.e("handleMessage 完成=", get() + "");
            } catch (InterruptedException e) {
                e.printStackTrace();
            } catch (ExecutionException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The wait message goes out before queuing, so it can last while both pool threads are busy.
     * Each call starts a new upload, so calling it twice uploads the file twice.
     */
    public void upload () {
        postResult(MESSAGE_POST_WAIT);
        CustomFutureTask future= new CustomFutureTask(new Worker());
        service.execute(future);
    }

    /**
     * Callable from any thread, since delivery happens on the main looper; with no values mData is
     * an empty array.
     */
    private void postResult(int type, Long... result) {
        Message message = sHandler.obtainMessage(type,
                new AsyncTaskResult<Long>(this, result));
        message.sendToTarget();
    }

    private static class AsyncTaskResult<Data> {
        final AsyncUploadTask mTask;
        final Data[] mData;

        AsyncTaskResult(AsyncUploadTask task, Data... data) {
            mTask = task;
            mData = data;
        }
    }

    public static void shutdown() {
        service.shutdown();
    }


    private class Worker implements Callable<Boolean> {
        @Override
        public Boolean call() throws Exception {
            return privateUpload();
        }
    }

    /**
     * In the upload path the order is waitUpload, startUpload, any number of onLoading calls, then
     * uploadSuccess or uploadFaile.
     */
    public interface ImageCallback {
        void uploadSuccess();

        void uploadFaile();

        void onLoading(Long... values);

        void waitUpload();

        void cancleUpload();

        void pauseUpload();

        void startUpload();

    }

    public static interface ProgressListener {
        void transferred(long num);
    }

    private class ProgressOutHttpEntity extends HttpEntityWrapper {

        private final ProgressListener listener;

        public ProgressOutHttpEntity(final HttpEntity entity, final ProgressListener listener) {
            super(entity);
            this.listener = listener;
        }

        @Override
        public void writeTo(OutputStream out) throws IOException {
            // An already counting stream is reused so bytes are not counted twice; otherwise each
            // writeTo starts a fresh count at zero.
            wrappedEntity.writeTo(out instanceof CountingOutputStream ? out : new CountingOutputStream(out, this.listener));
        }
    }

    /**
     * Reports the running total, not the delta: writes of 4096 and then 1000 bytes report 4096,
     * then 5096.
     */
    private class CountingOutputStream extends FilterOutputStream {

        private final ProgressListener listener;
        private long transferred;

        CountingOutputStream(final OutputStream out, final ProgressListener listener) {
            super(out);
            this.listener = listener;
            this.transferred = 0;
        }

        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            // Forwards the chunk in one call, because FilterOutputStream's default would split it
            // into single-byte writes and report progress per byte; the count grows only after the
            // underlying write returns.
            out.write(b, off, len);
            this.transferred += len;
            this.listener.transferred(this.transferred);
        }

        @Override
        public void write(int b) throws IOException {
            out.write(b);
            this.transferred++;
            this.listener.transferred(this.transferred);
        }
    }
}
