/*
 * Tests editing a change record in its editor screen, which is reached by checking the row and
 * tapping the bar's edit button. The first test deletes the record's only picture through its tap
 * menu, renames the record and saves. It then returns RESULT_OK to the main screen so the list
 * reloads, and expects the renamed row first, in UNUPLOAD state with no pictures. Opening that row
 * must report that the picture is missing. The second test checks that recreating the editor while
 * the picture menu is open leaves no dialog showing.
 */
package com.gardevik.field365.bg;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.ViewGroup;
import android.widget.TextView;

import com.gardevik.field365.Host;
import com.gardevik.field365.module.mainpage.activity.MainFragmentActivity;
import com.gardevik.field365.R;
import com.gardevik.field365.module.bg.activity.AttachmentActivity;
import com.gardevik.field365.module.bg.data.BGItem;
import com.gardevik.field365.module.bg.data.BgStateEnum;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class BgEditTest {
    private static final String NAME = "三层楼板开洞变更";

    @Before
    public void setUp() {
        StubServer.start().reset();
    }

    @Test
    public void ownRecordIsEditedAndKeptToUpload() {
        Host host = new Host();
        BgSteps.signIn(host, "13800000000", "123456");
        MainFragmentActivity p = BgSteps.openPage(host);
        Activity edit = openEditor(host, p);
        assertTrue(edit instanceof AttachmentActivity);
        TextView name = edit.findViewById(R.id.bg_attachment_name);
        assertEquals(NAME, name.getText().toString());
        ViewGroup pics = edit.findViewById(R.id.bg_attachment_pics);
        // The record from the stub server starts with exactly one picture, and the menu below
        // deletes it.
        assertEquals(1, pics.getChildCount());

        pics.getChildAt(0).performClick();
        host.idle(100);
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        // The neutral button is the view action; the negative button, clicked next, deletes the
        // picture, leaving the strip with no children.
        assertEquals("view", menu.getButton(DialogInterface.BUTTON_NEUTRAL).getText().toString());
        menu.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        host.idle(100);
        assertEquals(0, pics.getChildCount());
        name.setText("三层楼板开洞取消");
        edit.findViewById(R.id.bg_attachment_save).performClick();
        host.follow();
        // The editor's result is handed back to the main screen by hand, and the wait below needs
        // the list to show the new name as its first row.
        BgSteps.returnResult(edit, p, Activity.RESULT_OK);
        host.waitFor(() -> BgSteps.rows(p).get(0).startsWith("三层楼板开洞取消|"));
        BGItem item = BgSteps.item(p, "三层楼板开洞取消");
        assertEquals(BgStateEnum.UNUPLOAD, item.bgState);
        assertTrue(item.pics.isEmpty());

        BgSteps.open(p, "三层楼板开洞取消");
        BgSteps.waitForToast(host, "图片不存在。无法查看");
    }

    @Test
    public void pictureMenuIsNotShownEmptyAfterRotation() {
        Host host = new Host();
        BgSteps.signIn(host, "13800000000", "123456");
        MainFragmentActivity p = BgSteps.openPage(host);
        Activity edit = openEditor(host, p);
        ((ViewGroup) edit.findViewById(R.id.bg_attachment_pics)).getChildAt(0).performClick();
        host.idle(100);
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());

        edit.recreate();
        host.idle(100);
        // recreate puts a new activity instance on top, so the dialog of the old instance must no
        // longer be showing.
        assertTrue(host.top() != edit);
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    /** Checks the record on the page and opens its editor with the bar's edit button. */
    private static Activity openEditor(Host host, MainFragmentActivity p) {
        BgSteps.check(p, NAME);
        BgSteps.bar(p, R.id.file_frag_bar_btn_edit_layout);
        host.follow();
        return host.top();
    }
}
