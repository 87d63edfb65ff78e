// Stand-in for xUtils 2 (not served by any registry): runs one request on a background thread and reports to its callback on the main thread, written from this app's calls.
package com.lidroid.xutils.http;

import android.os.Handler;
import android.os.Looper;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.callback.RequestCallBack;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;

/**
 * The state moves WAITING (on creation), STARTED, LOADING, then SUCCESS or FAILURE; each change is
 * made on the main thread just before the matching callback runs. {@link #cancel()} sets CANCELLED,
 * aborts the request and calls onCancelled at once; no other callback follows it.
 */
public class HttpHandler<T> implements Runnable {

    public enum State {
        WAITING(0), STARTED(1), LOADING(2), FAILURE(3), CANCELLED(4), SUCCESS(5);

        private final int value;

        State(int value) {
            this.value = value;
        }

        public int value() {
            return value;
        }

        /** The state with this value; any unknown value gives FAILURE. */
        public static State valueOf(int value) {
            for (State state : values()) {
                if (state.value == value) return state;
            }
            return FAILURE;
        }
    }

    private static final long LOADING_INTERVAL_MS = 500;

    private final HttpClient client;
    private final HttpContext context;
    private final Callable<HttpRequestBase> requestFactory;
    private final String target;
    private final boolean autoResume;
    private final boolean autoRename;
    private final RequestCallBack<T> callBack;

    private volatile State state = State.WAITING;
    private volatile boolean cancelled;
    private volatile HttpRequestBase request;

    /**
     * @param target the file to save the body into, or null to deliver the body as a String
     */
    public HttpHandler(HttpClient client, HttpContext context, Callable<HttpRequestBase> requestFactory,
                       String target, boolean autoResume, boolean autoRename, RequestCallBack<T> callBack) {
        this.client = client;
        this.context = context;
        this.requestFactory = requestFactory;
        this.target = target;
        this.autoResume = autoResume;
        this.autoRename = autoRename;
        this.callBack = callBack;
    }

    public State getState() {
        return state;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public RequestCallBack<T> getRequestCallBack() {
        return callBack;
    }

    public void cancel() {
        if (cancelled) return;
        cancelled = true;
        state = State.CANCELLED;
        HttpRequestBase current = request;
        if (current != null) {
            try {
                current.abort();
            } catch (RuntimeException ignored) {
                // the request is being dropped anyway
            }
        }
        if (callBack != null) {
            callBack.onCancelled();
        }
    }

    /** Runs on the background executor. */
    @Override
    public void run() {
        if (cancelled) return;
        post(State.STARTED, () -> callBack.onStart());
        try {
            HttpRequestBase req = requestFactory.call();
            File file = target == null ? null : new File(target);
            long resumeFrom = 0;
            if (file != null && autoResume && file.isFile() && file.length() > 0) {
                resumeFrom = file.length();
                req.setHeader("RANGE", "bytes=" + resumeFrom + "-");
            }
            request = req;
            if (cancelled) return;

            HttpResponse response = client.execute(req, context);
            if (cancelled) return;
            StatusLine status = response.getStatusLine();
            int code = status.getStatusCode();
            if (file != null && code == 416) {
                EntityUtils.consumeQuietly(response.getEntity());
                String msg = "maybe the file has downloaded completely";
                fail(new HttpException(code, msg), msg);
                return;
            }
            if (code >= 300) {
                EntityUtils.consumeQuietly(response.getEntity());
                String reason = status.getReasonPhrase();
                fail(new HttpException(code, reason), reason);
                return;
            }

            Object result = file == null
                    ? readText(response.getEntity())
                    : saveFile(response, file, code == 206 ? resumeFrom : 0);
            if (cancelled) return;
            @SuppressWarnings("unchecked")
            final ResponseInfo<T> info = new ResponseInfo<>((T) result);
            post(State.SUCCESS, () -> callBack.onSuccess(info));
        } catch (Exception e) {
            if (cancelled) return;
            fail(new HttpException(e), e.getMessage());
        }
    }

    private void fail(final HttpException error, final String msg) {
        post(State.FAILURE, () -> callBack.onFailure(error, msg));
    }

    /** Sets the state and runs the callback on the main thread, unless cancelled by then. */
    private void post(final State newState, final Runnable call) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (cancelled) return;
            state = newState;
            if (callBack != null) {
                call.run();
            }
        });
    }

    /** The body as UTF-8 text, lines joined with '\n' and the whole trimmed. */
    private static String readText(HttpEntity entity) throws Exception {
        if (entity == null) return "";
        StringBuilder text = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(entity.getContent(), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (text.length() > 0) text.append('\n');
                text.append(line);
            }
        }
        return text.toString().trim();
    }

    /** Writes the body to the file (appending after offset bytes on a 206 reply), reporting progress. */
    private File saveFile(HttpResponse response, File file, long offset) throws Exception {
        HttpEntity entity = response.getEntity();
        File dir = file.getAbsoluteFile().getParentFile();
        if (dir != null && !dir.exists()) {
            dir.mkdirs();
        }
        long length = entity == null ? -1 : entity.getContentLength();
        long total = length < 0 ? -1 : offset + length;
        long current = offset;
        long lastReport = 0;
        if (entity != null) {
            try (InputStream in = entity.getContent(); OutputStream out = new FileOutputStream(file, offset > 0)) {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    if (cancelled) return file;
                    out.write(buffer, 0, n);
                    current += n;
                    long now = System.currentTimeMillis();
                    if (now - lastReport >= LOADING_INTERVAL_MS) {
                        lastReport = now;
                        reportLoading(total, current);
                    }
                }
            }
        } else if (offset == 0) {
            new FileOutputStream(file).close();
        }
        reportLoading(total < 0 ? current : total, current);
        return autoRename ? rename(response, file) : file;
    }

    private void reportLoading(final long total, final long current) {
        post(State.LOADING, () -> callBack.onLoading(total, current, false));
    }

    /** Renames the file after the Content-Disposition filename, when there is one and it is free. */
    private static File rename(HttpResponse response, File file) {
        Header disposition = response.getFirstHeader("Content-Disposition");
        if (disposition == null) return file;
        String value = disposition.getValue();
        int start = value.toLowerCase().indexOf("filename=");
        if (start < 0) return file;
        String name = value.substring(start + "filename=".length());
        int end = name.indexOf(';');
        if (end >= 0) name = name.substring(0, end);
        name = name.trim().replace("\"", "");
        name = new File(name).getName();
        if (name.isEmpty()) return file;
        File renamed = new File(file.getAbsoluteFile().getParentFile(), name);
        if (renamed.exists() || !file.renameTo(renamed)) return file;
        return renamed;
    }
}
