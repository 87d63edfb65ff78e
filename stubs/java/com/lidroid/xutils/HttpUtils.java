// Stand-in for xUtils 2 (not served by any registry): sends requests and downloads over Apache DefaultHttpClient on a background pool, written from this app's calls.
package com.lidroid.xutils;

import com.lidroid.xutils.http.HttpHandler;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import org.apache.http.client.CookieStore;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.PoolingClientConnectionManager;
import org.apache.http.impl.conn.SchemeRegistryFactory;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Each instance owns a DefaultHttpClient. Without {@link #configCookieStore}, cookies live in that
 * client's own store (readable through {@link #getHttpClient()}); with it, every request sends and
 * updates the configured store instead. Responses are never cached.
 */
@SuppressWarnings("deprecation")
public class HttpUtils {

    private static final int DEFAULT_TIMEOUT_MS = 15 * 1000;

    private static final ExecutorService executor = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "HttpUtils");
        thread.setDaemon(true);
        return thread;
    });

    private final DefaultHttpClient httpClient;
    private volatile CookieStore cookieStore;

    public HttpUtils() {
        this(DEFAULT_TIMEOUT_MS);
    }

    /** Uses connTimeout (ms) for both the connect and the read timeout. */
    public HttpUtils(int connTimeout) {
        HttpParams params = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(params, connTimeout);
        HttpConnectionParams.setSoTimeout(params, connTimeout);
        PoolingClientConnectionManager connectionManager =
                new PoolingClientConnectionManager(SchemeRegistryFactory.createDefault());
        connectionManager.setDefaultMaxPerRoute(10);
        connectionManager.setMaxTotal(10);
        httpClient = new DefaultHttpClient(connectionManager, params);
    }

    public HttpClient getHttpClient() {
        return httpClient;
    }

    public HttpUtils configCookieStore(CookieStore cookieStore) {
        this.cookieStore = cookieStore;
        return this;
    }

    public HttpUtils configTimeout(int timeout) {
        HttpParams params = httpClient.getParams();
        HttpConnectionParams.setConnectionTimeout(params, timeout);
        HttpConnectionParams.setSoTimeout(params, timeout);
        return this;
    }

    /** Sends the request; the callback receives the body as a String. params may be null. */
    public <T> HttpHandler<T> send(final HttpRequest.HttpMethod method, final String url,
                                   final RequestParams params, RequestCallBack<T> callBack) {
        HttpHandler<T> handler = new HttpHandler<>(httpClient, newContext(),
                () -> buildRequest(method, url, params), null, false, false, callBack);
        executor.execute(handler);
        return handler;
    }

    public HttpHandler<File> download(String url, String target, RequestCallBack<File> callback) {
        return download(url, target, false, false, callback);
    }

    /**
     * GETs url into the file target. With autoResume and an existing file, asks for the rest with a
     * Range header; a 416 reply fails with "maybe the file has downloaded completely". With
     * autoRename, the file takes the name from the reply's Content-Disposition.
     */
    public HttpHandler<File> download(final String url, String target, boolean autoResume, boolean autoRename,
                                      RequestCallBack<File> callback) {
        HttpHandler<File> handler = new HttpHandler<>(httpClient, newContext(),
                () -> buildRequest(HttpRequest.HttpMethod.GET, url, null), target, autoResume, autoRename, callback);
        executor.execute(handler);
        return handler;
    }

    private HttpContext newContext() {
        HttpContext context = new BasicHttpContext();
        CookieStore store = cookieStore;
        if (store != null) {
            context.setAttribute(ClientContext.COOKIE_STORE, store);
        }
        return context;
    }

    private static HttpRequestBase buildRequest(HttpRequest.HttpMethod method, String url, RequestParams params) {
        HttpRequestBase request = method == HttpRequest.HttpMethod.POST ? new HttpPost(url) : new HttpGet(url);
        if (params != null) {
            params.applyTo(request);
        }
        return request;
    }
}
