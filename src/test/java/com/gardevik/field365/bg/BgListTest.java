package com.gardevik.field365.bg;

import com.gardevik.field365.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class BgListTest {
    @Before
    public void setUp() {
        StubServer.start().reset();
    }

    @Test
    public void pageListsTheProjectsRecordsFromTheServer() {
        Host host = new Host();
        BgSteps.signIn(host, "13800000000", "123456");
        BgSteps.PageHost p = BgSteps.openPage(host);
        assertEquals("[三层楼板开洞变更|2024-03-05 · 3轴与B轴交点处新增600×600洞口]", BgSteps.rows(p).toString());
    }
}
