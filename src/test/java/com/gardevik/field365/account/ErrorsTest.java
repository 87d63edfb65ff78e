/*
 * Checks the message shown for each failed request: a local HttpServer answers with an empty body,
 * plain text, JSON whose success field is an array, a reply held back six seconds, and, once
 * stopped, no answer at all. Each request uses a callback that counts exceptions and fails the
 * test on any success. Each step therefore waits for the count to rise and then reads the latest
 * toast. The second test sends session requests after signing in, and gets a business error from
 * the stub server and then a refused connection on port 1.
 */
package com.gardevik.field365.account;

import com.gardevik.field365.Host;
import com.gardevik.field365.base.BaseRequestCallBack;
import com.gardevik.field365.common.context.SessionContext;
import com.gardevik.field365.common.exception.AppException;
import com.gardevik.field365.module.project.PrjService;
import com.gardevik.field365.utils.HttpHelper;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

import stubserver.StubServer;

import static com.gardevik.field365.account.AccountSteps.*;
import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class ErrorsTest {
    private final Host host = new Host();
    /**
     * Shared by every callback that counting() makes; each step reads the value before sending, so
     * it waits only for its own failure.
     */
    private final AtomicInteger failures = new AtomicInteger();

    private BaseRequestCallBack counting() {
        return new BaseRequestCallBack() {
            @Override
            public boolean onException(AppException ex) {
                failures.incrementAndGet();
                // Delegating to the base class keeps its usual reaction to the exception; the
                // override only adds to the count.
                return super.onException(ex);
            }

            @Override
            public boolean onSuccess(String result) {
                fail("no success expected: " + result);
                return true;
            }
        };
    }

    /** A request through HttpHelper, answered by this test's own server on another port of the host. */
    private void get(String portAndPath, String toast) {
        int before = failures.get();
        HttpHelper.get(portAndPath, null, counting());
        host.waitFor(() -> failures.get() > before);
        // startsWith rather than equals lets the toast carry more text after the fixed message;
        // the toast text is also the assertion's failure message.
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith(toast));
    }

    @Test
    public void emptyNonJsonSilentAndAbsentServerEachShowTheirMessage() throws Exception {
        // Port 0 makes the system pick a free port, read back below through getAddress.
        HttpServer bad = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 5);
        bad.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath();
            // /text gets a short body that is not JSON, /braces gets a JSON object with an array
            // under success, and every other path gets an empty body.
            byte[] body = (path.equals("/text") ? "ok" : path.equals("/braces") ? "{\"success\":[]}" : "")
                    .getBytes(StandardCharsets.UTF_8);
            // The six-second sleep holds back the /slow reply, and the test expects the client to
            // give up first and show the network message.
            if (ex.getRequestURI().getPath().equals("/slow")) {
                try {
                    Thread.sleep(6000);
                } catch (InterruptedException ignored) {
                    // stopping
                }
            }
            // For HttpServer a length of -1 means no body is sent, while 0 would mean a chunked
            // body; writing the empty array afterwards adds nothing.
            ex.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        bad.start();
        String port = ":" + bad.getAddress().getPort();
        try {
            get(port + "/empty", "服务器返回的数据为空.原因未知");
            get(port + "/text", "服务器返回的数据不是JSON格式.原因未知");
            get(port + "/braces", "服务器返回的数据不是JSON格式.原因未知");
            get(port + "/slow", "您的网络环境不给力，请稍后重试");
        } finally {
            // Stopping the server before the last request leaves its port with no listener, so
            // /gone cannot connect.
            bad.stop(0);
        }
        get(port + "/gone", "服务器错误，请联系云图365客服人员");
    }

    @Test
    public void businessErrorOfSessionRequestReachesCaller() {
        StubServer.start().reset();
        signIn(host, "13900000000", "654321");
        // Project 102 is not in this user's one-project list, so the change request gets a
        // business error whose message becomes the toast.
        SessionContext.setCurrentPrjId(102);
        int before = failures.get();
        PrjService.changeCurrentProject(counting());
        host.waitFor(() -> failures.get() > before);
        assertEquals("项目不存在或无权访问", ShadowToast.getTextOfLatestToast());

        // a system failure of a session request reaches the caller too (no server on port 1)
        int then = failures.get();
        HttpHelper.getWithLogin(":1/gone", null, counting());
        host.waitFor(() -> failures.get() > then);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("服务器错误，请联系云图365客服人员"));
    }
}
