/*
 * Sends requests to one fixed server: each relative url is prefixed with serverUrl and sent
 * through an xUtils HttpUtils carrying cookies copied from the application store. Plain post and
 * get check DNS in an AsyncTask and then send with the JSON content type; the WithLogin variants
 * go through DnsCheckTask, which may call back into loginAndSend. checkDNS decides reachability by
 * racing a host lookup against a four-second sleep.
 */
package com.gardevik.field365.utils;

import android.app.Activity;
import android.os.AsyncTask;

import com.gardevik.field365.base.BaseRequestCallBack;
import com.gardevik.field365.base.MyApplication;
import com.gardevik.field365.common.exception.AppException;
import com.gardevik.field365.common.exception.AppExceptionErrorCode;
import com.gardevik.field365.common.exception.AppSysException;
import com.gardevik.field365.common.service.login.LoginService;
import com.gardevik.field365.common.service.network.NetworkService;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.client.HttpRequest.HttpMethod;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.List;

import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.BasicCookieStore;

public class HttpHelper {

    private static int timeOut = 5000;

    private HttpHelper() {};

    static String serverUrl = "http://app-server.example";
    public static String JsonContentType = "application/json";

    public static String getServerUrl(){
        return serverUrl;
    }

    /**
     * Each call builds a new client holding the application's cookies at that moment. The size
     * check guards toArray(new Cookie[1]), which would yield one null element for an empty list.
     */
    public static HttpUtils getHttp() {
        HttpUtils http = new HttpUtils(timeOut);
        List<Cookie> cookies = MyApplication.getInstance().getCookieStore().getCookies();
        if (cookies != null && cookies.size() > 0) {
            BasicCookieStore st = new BasicCookieStore();
            st.addCookies(cookies.toArray(new Cookie[1]));
            http.configCookieStore(st);
        }
        return http;
    }

    /**
     * Same timeout, but sent without the session cookies.
     */
    public static HttpUtils getSimpleHttp() {
        return new HttpUtils(timeOut);
    }

    public static void post(String url, RequestParams params,
            BaseRequestCallBack cbk) {
        doSend(HttpMethod.POST, url, params, cbk);
    }

    public static void get(String url, RequestParams params,
            BaseRequestCallBack cbk) {
        doSend(HttpMethod.GET, url, params, cbk);
    }

    public static void getWithLogin(String url, RequestParams params,
            BaseRequestCallBack cbk) {
        getWithLogin(url, params, JsonContentType, cbk);
    }

    public static void getWithLogin(String url, RequestParams params,
            String contentType, BaseRequestCallBack cbk) {
        doSendWithLogin(HttpMethod.GET, url, params, contentType, cbk);
    }

    public static void postWithLogin(String url, RequestParams params,
            BaseRequestCallBack cbk) {
        postWithLogin(url, params, JsonContentType, cbk);
    }

    public static void postWithLogin(String url, RequestParams params,
            String contentType, BaseRequestCallBack cbk) {
        doSendWithLogin(HttpMethod.POST, url, params, contentType, cbk);
    }

    /**
     * cbk must not be null, as its sender is read first. After login succeeds, the original
     * request is sent with a fresh client to cbk; onSuccess returns true before that result
     * arrives, and login failures go to cbk.onException.
     */
    static void loginAndSend(final String url, final HttpMethod method,
            final RequestParams params, final String contentType, final BaseRequestCallBack cbk) {
        Activity sender = cbk.getSender();
        LoginService.loginInBack(sender, new BaseRequestCallBack(sender) {

            @Override
            public boolean onRequestOver() {
                return cbk.onRequestOver();
            }

            @Override
            public boolean onSuccess(String result) {
                HttpUtils http = HttpHelper.getHttp();
                if (params != null && contentType != null)
                    params.setContentType(contentType);
                http.send(method, serverUrl
                        + url, params, cbk);
                return true;
            }

            @Override
            public boolean onException(AppException ex) {
                return cbk.onException(ex);
            }

        });
    }

    /**
     * The caller chooses the content type, and it may be null, unlike doSend.
     */
    private static void doSendWithLogin(final HttpMethod method, final String url,
            final RequestParams params,final String contentType, final BaseRequestCallBack cbk) {
        DnsCheckTask task = new DnsCheckTask(url, method, params, contentType, cbk);
        task.execute();
    }

    /**
     * Ignores login state: once DNS passes, non-null params always get the JSON content type,
     * replacing any the caller set. On DNS failure cbk, if present, receives a NO_CONNECTION
     * exception.
     */
    private static void doSend(final HttpMethod method, final String url,
            final RequestParams params, final BaseRequestCallBack cbk) {
        AsyncTask<Void, Void, Boolean> testDNSTask = new AsyncTask<Void, Void, Boolean>() {

            @Override
            protected Boolean doInBackground(Void... p) {
                return checkDNS();
            }

            @Override
            protected void onPostExecute(Boolean result) {
                if (result) {
                    HttpUtils http = HttpHelper.getHttp();
                    if (params != null)
                        params.setContentType(JsonContentType);
                    http.send(method, serverUrl
                            + url, params, cbk);
                } else {
                    if (cbk != null) {
                        AppSysException ex = new AppSysException(AppExceptionErrorCode.NO_CONNECTION,"当前无网络连接-DNS");
                        cbk.onException(ex);
                    }
                }
                super.onPostExecute(result);
            }
        };

        testDNSTask.execute();
    }


    // The lookup thread interrupts the waiting thread once the host resolves, but only while it
    // still waits; an interrupt during the sleep means DNS is reachable.
    static boolean checkDNS() {
        // The calling thread is the one that sleeps, so both callers run this in doInBackground.
        final Thread waitingThread = Thread.currentThread();
        final boolean[] waiting = {true};
        Thread t = new Thread() {
            @Override
            public void run() {
                try {
                    // If this throws UnknownHostException no interrupt is sent, the caller sleeps
                    // the full four seconds and the result is false.
                    InetAddress.getByName("app-server.example");
                    synchronized (waiting) {
                        if (waiting[0]) waitingThread.interrupt();
                    }
                } catch (UnknownHostException e) {
                }
            }
        };

        try {
            // Without a connection the lookup thread never starts and the method returns false
            // immediately.
            boolean hasNetConnection = NetworkService.isConnection();
            if (hasNetConnection) {
                t.start();
                Thread.sleep(4000); // 意欲等待4秒钟后中断
                // Reached only when the sleep times out; the lookup thread may still be running
                // and is left alone.
                return false;
            }
        } catch (InterruptedException e) {
            return true;
        } finally {
            // Once the flag is cleared under the lock, a lookup that finishes later cannot
            // interrupt this thread while it runs unrelated code.
            synchronized (waiting) {
                waiting[0] = false;
            }
            // 清除等待结束后才到的中断
            Thread.interrupted();
        }

        return false;
    }
}
