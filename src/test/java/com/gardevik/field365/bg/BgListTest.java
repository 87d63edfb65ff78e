/*
 * Checks the change-records list against the stub server. It verifies the row text, the state icon
 * and the hidden alarm icon for the signed-in user's project. It then covers the checking rules of
 * the top bar and the back key, and expects an empty list after switching to project 102 through a
 * ChangePrjEvent. A second test signs in as another user and confirms that editing a record that
 * user did not create is refused, with the main screen staying on top.
 */
package com.gardevik.field365.bg;

import android.view.View;
import android.widget.ImageView;

import com.gardevik.field365.Host;
import com.gardevik.field365.module.mainpage.activity.MainFragmentActivity;
import com.gardevik.field365.R;
import com.gardevik.field365.common.context.SessionContext;
import com.gardevik.field365.common.evententity.ChangePrjEvent;

import org.simple.eventbus.EventBus;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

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
        MainFragmentActivity p = BgSteps.openPage(host);
        assertEquals("[三层楼板开洞变更|2024-03-05 · 3轴与B轴交点处新增600×600洞口]", BgSteps.rows(p).toString());
        View row = BgSteps.row(p, "三层楼板开洞变更");
        ImageView state = row.findViewById(R.id.log_frag_list_item_fileicon_state_iv);
        // shadowOf reports the resource id the icon's background was created from, so the drawable
        // can be compared by id.
        assertEquals(R.drawable.sign_down, shadowOf(state.getBackground()).getCreatedFromResId());
        assertEquals(View.GONE, row.findViewById(R.id.log_frag_list_item_alarm_iv).getVisibility());

        // 选择：勾选后工具栏出现，点行只提示；全选、取消；工具栏开着时返回键只关闭工具栏
        BgSteps.check(p, "三层楼板开洞变更");
        assertTrue(BgSteps.barShown(p));
        BgSteps.open(p, "三层楼板开洞变更");
        BgSteps.waitForToast(host, "请先关闭菜单栏再进行操作");
        BgSteps.bar(p, R.id.file_frag_bar_btn_checkall_layout);
        // With the single row already checked, the check-all button unchecks it and hides the bar.
        assertTrue(BgSteps.checked(p).isEmpty());
        assertFalse(BgSteps.barShown(p));
        BgSteps.check(p, "三层楼板开洞变更");
        BgSteps.bar(p, R.id.file_frag_bar_btn_cancle_layout);
        assertFalse(BgSteps.barShown(p));
        assertTrue(BgSteps.checked(p).isEmpty());
        BgSteps.check(p, "三层楼板开洞变更");
        p.onBackPressed();
        assertFalse(p.isFinishing());
        assertFalse(BgSteps.barShown(p));
        assertTrue(BgSteps.checked(p).isEmpty());

        // 换到没有变更记录的项目
        SessionContext.setCurrentPrjId(102);
        // The page reloads on the ChangePrjEvent posted with the LOGIN tag, and reads the project
        // id set just above.
        EventBus.getDefault().post(new ChangePrjEvent(), ChangePrjEvent.LOGIN);
        host.waitFor(() -> BgSteps.rows(p).isEmpty());
        assertTrue(host.texts().contains(p.getString(R.string.file_frag_list_emprty)));
    }

    @Test
    public void anotherUsersRecordIsNotEdited() {
        Host host = new Host();
        BgSteps.signIn(host, "13900000000", "654321");
        MainFragmentActivity p = BgSteps.openPage(host);
        BgSteps.check(p, "三层楼板开洞变更");
        BgSteps.bar(p, R.id.file_frag_bar_btn_edit_layout);
        BgSteps.waitForToast(host, "只能修改自己创建的变更记录");
        // follow is still called so that, had an editor started anyway, it would be on top and the
        // next assertion would fail.
        host.follow();
        assertEquals(p, host.top());
    }
}
