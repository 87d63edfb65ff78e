/*
 * Checks what happens right after sign-in, depending on the active network type. On Wi-Fi the test
 * waits until the user's photo file has bytes and the stub server has received a log upload, then
 * waits until the local OffLineLogInfo table is empty. On mobile data it idles for a fixed second
 * and expects no photo file, no upload and one stored row. Both tests set the network through
 * Steps.network before creating the Host and signing in, so the network type is in place when
 * sign-in work starts.
 */
package com.gardevik.field365.setting;

import android.net.ConnectivityManager;

import com.gardevik.field365.Host;
import com.gardevik.field365.common.context.SessionContext;
import com.gardevik.field365.common.tools.DbHelper;
import com.gardevik.field365.models.OffLineLogInfo;
import com.lidroid.xutils.db.sqlite.Selector;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

import stubserver.StubServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Job 12: after sign-in on Wi-Fi the photo is downloaded and the offline log uploaded and cleared. */
@RunWith(RobolectricTestRunner.class)
public class AfterSignInTest {
    /**
     * Each test instance gets its server from StubServer.start(), and setUp resets it before every
     * test.
     */
    private final StubServer server = StubServer.start();

    @Before
    public void setUp() {
        server.reset();
    }

    @Test
    public void onWifiPhotoIsDownloadedAndOfflineLogUploaded() throws Exception {
        Steps.network(ConnectivityManager.TYPE_WIFI);
        Host host = new Host();
        Steps.as(host, "13800000000", "123456");
        File photo = new File(SessionContext.getUserInfo().getPhotoUrl());
        // Draining the table is awaited as a second step after the upload is seen, so the
        // assertions below run only once both conditions have held.
        host.waitFor(() -> photo.length() > 0 && !server.uploadedLogs().isEmpty());
        host.waitFor(() -> count() == 0);
        assertArrayEquals(server.avatar(1), Files.readAllBytes(photo.toPath()));
        assertTrue(server.uploadedLogs().get(0).contains("cadAppInstall"));
    }

    @Test
    public void onMobileDataNothingIsSent() throws Exception {
        Steps.network(ConnectivityManager.TYPE_MOBILE);
        Host host = new Host();
        Steps.as(host, "13800000000", "123456");
        // Nothing can be awaited when work is expected not to happen, so a fixed 1000 ms idle
        // gives background work time to run before absence is asserted.
        host.idle(1000);
        assertFalse(new File(SessionContext.getUserInfo().getPhotoUrl()).exists());
        assertEquals(0, server.uploadedLogs().size());
        // The one row is the offline log entry, still stored because nothing was uploaded.
        assertEquals(1, count());
    }

    private static long count() {
        try {
            // Counts all OffLineLogInfo rows; the checked exception from findAll is wrapped so
            // count() can be called inside a waitFor lambda.
            return DbHelper.getUtils().findAll(Selector.from(OffLineLogInfo.class)).size();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
