/*
 * Signs in as user 1 and switches the current project to 102, then checks that the server, the
 * session and the shared cache all follow. It then signs in as user 2 and checks that the project
 * list and current project change with the user. Each user's list stays under a cache key of its
 * own.
 */
package com.gardevik.field365.account;

import com.gardevik.field365.Host;
import com.gardevik.field365.base.BaseRequestCallBack;
import com.gardevik.field365.common.cache.ICacheFactory;
import com.gardevik.field365.common.context.SessionContext;
import com.gardevik.field365.module.project.PrjService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicBoolean;

import stubserver.StubServer;

import static com.gardevik.field365.account.AccountSteps.*;
import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class ProjectsTest {
    private final Host host = new Host();

    @Test
    public void projectListIsKeptPerUserAndChangeProjectTellsServer() {
        StubServer server = StubServer.start();
        server.reset();
        signIn(host, "13800000000", "123456");
        assertEquals(2, SessionContext.getPrjList().size());
        assertEquals("城南商业综合体", SessionContext.getCurrentPrjName());

        SessionContext.setCurrentPrjId(102);
        AtomicBoolean done = new AtomicBoolean();
        PrjService.changeCurrentProject(new BaseRequestCallBack() {
            @Override
            public boolean onSuccess(String result) {
                done.set(true);
                return true;
            }
        });
        host.waitFor(done::get);
        // currentProjectOf(1) reads the server's record for user id 1, which shows the change
        // request reached it.
        assertEquals(102, server.currentProjectOf(1));
        assertEquals("滨江住宅二期", SessionContext.getCurrentPrjName());
        // Cache keys end with the user id after a colon, so user 1's choice is kept under
        // GetCurrentProject:1 and is not touched by user 2.
        assertEquals(102, ICacheFactory.getShareCache().getLong("GetCurrentProject:1"));

        // another user: his own list, and the current project moves into it
        signIn(host, "13900000000", "654321");
        assertEquals(1, SessionContext.getPrjList().size());
        // User 2's list holds only 101, so the project 102 left from user 1 cannot stay current.
        assertEquals(101, SessionContext.getCurrentPrjId());
        assertEquals(101, server.currentProjectOf(2));
        assertTrue(ICacheFactory.getShareCache().getString("ProjectList:1").contains("滨江住宅二期"));
        assertFalse(ICacheFactory.getShareCache().getString("ProjectList:2").contains("滨江住宅二期"));
    }
}
