/*
 * Downloads the server's one change record and then deletes it. The first dialog's button removes
 * the local picture file. A confirmation dialog then deletes the record on the server. Afterwards
 * the list holds only header and footer rows and the recent list is empty.
 */
package com.gardevik.field365.bg;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.gardevik.field365.Host;
import com.gardevik.field365.module.mainpage.activity.MainFragmentActivity;
import com.gardevik.field365.R;
import com.gardevik.field365.module.bg.data.BGItemPic;
import com.gardevik.field365.module.bg.data.BgStateEnum;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.List;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class BgDeleteTest {
    private static final String NAME = "三层楼板开洞变更";

    @Before
    public void setUp() {
        StubServer.start().reset();
    }

    @Test
    public void deleteClearsTheLocalCacheThenOnesOwnRecordOnTheServer() {
        Host host = new Host();
        BgSteps.signIn(host, "13800000000", "123456");
        MainFragmentActivity p = BgSteps.openPage(host);
        BgSteps.wifi();
        BgSteps.open(p, NAME);
        host.follow();
        BgSteps.waitForToast(host, "下载完成");
        // Finishing the opened screen returns to the page, where the record should then show as
        // downloaded.
        host.top().finish();
        host.follow();
        host.waitFor(() -> BgSteps.item(p, NAME).bgState == BgStateEnum.DOWNLOAD);
        BGItemPic pic = BgSteps.item(p, NAME).pics.get(0);
        assertTrue(new File(pic.getPath()).exists());

        BgSteps.check(p, NAME);
        BgSteps.bar(p, R.id.file_frag_bar_btn_delete_layout);
        host.idle(100);
        // This button of the first dialog clears the local copy before the server is asked
        // anything.
        ShadowDialog.getLatestDialog().findViewById(R.id.file_frag_folder_download_bar_btn_download).performClick();
        host.idle(100);
        assertFalse(new File(pic.getPath()).exists());
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        // The message is read from android.R.id.message, the view an AlertDialog shows its message
        // in.
        assertEquals("确定要删除服务器\n上面的变更记录吗？", ((android.widget.TextView) ask.findViewById(android.R.id.message)).getText().toString());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        BgSteps.waitForToast(host, "删除成功");
        assertTrue(StubServer.get().alterations(101).isEmpty());
        // A list whose count equals its header plus footer views holds no record rows.
        host.waitFor(() -> BgSteps.list(p).getCount() == BgSteps.list(p).getHeaderViewsCount() + BgSteps.list(p).getFooterViewsCount());
        assertTrue(BgSteps.recent().isEmpty());
    }
}
