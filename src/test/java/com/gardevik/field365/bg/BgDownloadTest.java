/*
 * Drives the change-records page end to end against the stub server. It signs in, checks a record
 * and downloads it through the top bar, then compares the local picture byte for byte with the
 * server's photo and confirms a thumbnail was written. It then replaces the cached ticket and
 * deletes the local picture, so opening the record must fetch the picture again inside the picture
 * viewer. The opened record must also end up as the only entry in project 101's recent list.
 */
package com.gardevik.field365.bg;


import com.gardevik.field365.Host;
import com.gardevik.field365.R;
import com.gardevik.field365.module.mainpage.activity.MainFragmentActivity;
import com.gardevik.field365.common.context.SessionContext;
import com.gardevik.field365.module.bg.activity.ShowPicActivity;
import com.gardevik.field365.module.bg.data.BGItem;
import com.gardevik.field365.module.bg.data.BGItemPic;
import com.gardevik.field365.module.bg.data.BgStateEnum;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import stubserver.StubServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class BgDownloadTest {
    private static final String NAME = "三层楼板开洞变更";

    @Before
    public void setUp() {
        StubServer.start().reset();
    }

    @Test
    public void downloadAllThenOpenPicturesWithAStaleStorageTicket() throws Exception {
        Host host = new Host();
        BgSteps.signIn(host, "13800000000", "123456");
        MainFragmentActivity p = BgSteps.openPage(host);
        // Wi-Fi is set before the download so the transfer starts without asking the user first.
        BgSteps.wifi();
        BGItem item = BgSteps.item(p, NAME);
        // The picture is captured while the record is still undownloaded; the assertions further
        // down read the files at its path and thumb path.
        BGItemPic pic = item.pics.get(0);
        assertEquals(BgStateEnum.UNDOWNLOAD, item.bgState);

        BgSteps.check(p, NAME);
        BgSteps.bar(p, R.id.file_frag_bar_btn_download_layout);
        BgSteps.waitForToast(host, "下载完成");
        // The toast alone does not prove the list item changed, so the test also waits for the
        // row's state to become DOWNLOAD.
        host.waitFor(() -> BgSteps.item(p, NAME).bgState == BgStateEnum.DOWNLOAD);
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/server/photo.jpg")), Files.readAllBytes(Paths.get(pic.getPath())));
        assertTrue(new File(pic.getThumbPath()).exists());

        // 缓存的存储票据已失效(如服务器重启后)；本地图片也不在了
        SessionContext.setTicket2("stale");
        new File(pic.getPath()).delete();
        // Earlier toasts are cleared so the wait below cannot match the download-complete toast
        // from the first download.
        BgSteps.newToasts();
        BgSteps.open(p, NAME);
        // Follows the activity just started, so host.top() becomes the picture viewer.
        host.follow();
        assertTrue(host.top() instanceof ShowPicActivity);
        assertEquals(NAME, host.top().getTitle().toString());
        BgSteps.waitForToast(host, "下载完成");
        assertTrue(new File(pic.getPath()).exists());
        // Opening the record stores its string id as the single entry in project 101's recent
        // list.
        assertEquals(List.of(item.strId), BgSteps.recent());
    }
}
