/*
 * Tests the invitation screen opened from the main screen's invite menu item. A stub contacts
 * provider is registered under the contacts authority, and the stub server is reset before each
 * test. One test fills rows of phone numbers, picks a role from a popup, deletes a row, submits,
 * and then reads the invitations the server recorded. Another test checks the local number check
 * and the server's refusal of an existing member. The contact-list test seeds contacts, filters
 * them by search, invites one, and checks each row's status right away and again after the list is
 * reopened.
 */
package com.gardevik.field365.invitation;

import android.app.Activity;
import android.content.ContentValues;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.gardevik.field365.Host;
import com.gardevik.field365.R;
import com.gardevik.field365.module.invitation.InvitationActivity;
import com.gardevik.field365.module.invitation.InvitationByContactActivity;
import com.gardevik.field365.setting.Steps;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubphone.ContactsProvider;
import stubserver.State;
import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue 10: invite by phone numbers with roles, and from the phone's contacts. */
@RunWith(RobolectricTestRunner.class)
public class InvitationTest {
    /**
     * setUp resets this server before each test, and the index-based reads of invitations() depend
     * on that.
     */
    private final StubServer server = StubServer.start();
    private final Host host = new Host();
    private Activity screen;

    @Before
    public void setUp() {
        server.reset();
        // Registers the stub provider under the platform contacts authority so the contact
        // screen's queries reach it.
        Robolectric.setupContentProvider(ContactsProvider.class, "com.android.contacts");
        Steps.as(host, "13800000000", "123456");
        shadowOf(host.top()).clickMenuItem(R.id.main_menu_invite);
        host.follow();
        screen = host.top();
        assertTrue(screen instanceof InvitationActivity);
    }

    private View row(int i) {
        // Idles first so rows added by the last click are laid out before the child at index i is
        // read.
        host.idle(50);
        return ((ViewGroup) screen.findViewById(R.id.listView_invitate_content)).getChildAt(i);
    }

    private void type(int i, String number) {
        EditText phone = row(i).findViewById(R.id.et_phone_number);
        phone.requestFocus();
        phone.setText(number);
    }

    @Test
    public void inviteNumbersWithRoles() {
        // The number is typed with spaces, and the assertion further down expects the server to
        // receive the digits without them.
        type(0, "139 1111 2222");
        screen.findViewById(R.id.ll_continue_invite).performClick();
        type(1, "13933334444");
        row(1).findViewById(R.id.tv_dropdown_role).performClick();
        ListView roles = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        // The role list is shown in a popup window; the view for position 1 is built from its
        // adapter and clicked, and the next line expects the row to read as manager.
        roles.getAdapter().getView(1, null, roles).performClick();
        assertEquals("管理员", ((TextView) row(1).findViewById(R.id.tv_dropdown_role)).getText().toString());
        screen.findViewById(R.id.ll_continue_invite).performClick();
        row(2).findViewById(R.id.rl_operate_for_delete).performClick();
        // Three rows were created and the third was deleted, which leaves two to submit.
        assertEquals(2, ((ListView) screen.findViewById(R.id.listView_invitate_content)).getCount());

        screen.findViewById(R.id.btn_invite_commit).performClick();
        host.waitFor(() -> "邀请成功".equals(ShadowToast.getTextOfLatestToast()));
        // Invitations are read in row order: the first keeps the default non-manager role, and the
        // second carries the manager flag and the current project 101.
        State.Invitation first = server.invitations().get(0), second = server.invitations().get(1);
        assertEquals("13911112222", first.mobile);
        assertFalse(first.manager);
        assertEquals("13933334444", second.mobile);
        assertTrue(second.manager);
        assertEquals(101, second.projectId);
    }

    @Test
    public void wrongNumberAndServerRefusal() {
        type(0, "1391111");
        screen.findViewById(R.id.btn_invite_commit).performClick();
        // The short number is rejected at once, so its toast is checked without waiting and no
        // request is needed.
        assertEquals("请填写正确的手机号", ShadowToast.getTextOfLatestToast());

        type(0, "13900000000");
        screen.findViewById(R.id.btn_invite_commit).performClick();
        // A refusal shows more than one toast, so showedToast is used rather than the latest
        // toast, and no invitation may be stored.
        host.waitFor(() -> ShadowToast.showedToast("邀请失败"));
        assertTrue(ShadowToast.showedToast("13900000000 已是项目成员"));
        assertTrue(server.invitations().isEmpty());
    }

    private static void contact(String name, String sortKey, String number) {
        ContentValues row = new ContentValues();
        row.put("display_name", name);
        row.put("sort_key", sortKey);
        row.put("data1", number);
        // Inserts one phone row into the stub provider through the content resolver, with the
        // number in the data1 column.
        RuntimeEnvironment.getApplication().getContentResolver().insert(ContactsProvider.PHONES, row);
    }

    private Activity contacts() {
        screen.findViewById(R.id.btn_invitate).performClick();
        host.follow();
        Activity list = host.top();
        assertTrue(list instanceof InvitationByContactActivity);
        // Waits until the contact rows are shown, because they appear only after the activity has
        // started.
        host.waitFor(() -> ((ListView) list.findViewById(R.id.listview)).getChildCount() > 0);
        return list;
    }

    /** The shown row of this contact: its status views, in the order invite, invited, in project. */
    private static boolean[] status(Activity list, String name) {
        ListView lv = list.findViewById(R.id.listview);
        for (int i = 0; i < lv.getChildCount(); i++) {
            View r = lv.getChildAt(i);
            if (name.equals(((TextView) r.findViewById(R.id.tv_displayname)).getText().toString())) {
                return new boolean[] {r.findViewById(R.id.btn_invitate).getVisibility() == View.VISIBLE,
                        r.findViewById(R.id.tv_operated).getVisibility() == View.VISIBLE,
                        r.findViewById(R.id.tv_inProject).getVisibility() == View.VISIBLE};
            }
        }
        throw new AssertionError(name + " not shown");
    }

    @Test
    public void inviteFromContactsWithSearch() {
        contact("李四", "li si", "139 0000 0000");
        // This number has a country prefix and dashes, and the check further down expects the
        // server to receive it as bare digits.
        contact("王工", "wang gong", "+86 139-1111-2222");
        Activity list = contacts();
        ListView lv = list.findViewById(R.id.listview);
        assertEquals("李四", ((TextView) lv.getChildAt(0).findViewById(R.id.tv_displayname)).getText().toString());

        ((EditText) list.findViewById(R.id.et_search)).setText("王");
        host.idle(50);
        assertEquals(1, lv.getChildCount());
        // The search leaves a single row, so this invite button belongs to the matching contact;
        // clearing the search then brings both rows back.
        lv.getChildAt(0).findViewById(R.id.btn_invitate).performClick();
        list.findViewById(R.id.iv_clear).performClick();
        host.waitFor(() -> "邀请成功".equals(ShadowToast.getTextOfLatestToast()));
        host.idle(50);
        assertEquals("13911112222", server.invitations().get(0).mobile);
        assertTrue(status(list, "王工")[1]);
        assertTrue(status(list, "李四")[0]);

        // With the search cleared, the first row is the other contact again; the server refuses it
        // as a member, and its row must still offer the invite button.
        lv.getChildAt(0).findViewById(R.id.btn_invitate).performClick();
        host.waitFor(() -> ShadowToast.showedToast("13900000000 已是项目成员"));
        host.idle(50);
        assertTrue(status(list, "李四")[0]);

        list.finish();
        host.idle(50);
        // The reopened list still marks the earlier contact as invited, so that state outlives the
        // old activity, and the server still holds a single invitation.
        list = contacts();
        assertTrue(status(list, "王工")[1]);
        assertTrue(status(list, "李四")[0]);
        assertEquals(1, server.invitations().size());
    }
}
