/*
 * Tests the main screen after a password sign-in to project 101. It covers the title and starting
 * page, tab and swipe navigation, and the side menu's user and project rows with their badges. It
 * also covers project switching and its guard, refreshing the project list online and offline, the
 * settings and user-info entries, the invite action, the back key, and reloading after the cache
 * is cleared. Each test starts from a reset stub server and a fresh sign-in, and tearDown finishes
 * the main screen and idles.
 */
package com.gardevik.field365.mainpage;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.gardevik.field365.Host;
import com.gardevik.field365.R;
import com.gardevik.field365.common.context.SessionContext;
import com.gardevik.field365.config.AppConfig;
import com.gardevik.field365.models.UserInfo;
import com.gardevik.field365.module.invitation.InvitationActivity;
import com.gardevik.field365.module.login.LogoActivity;
import com.gardevik.field365.module.login.SigninActivity;
import com.gardevik.field365.module.mainpage.activity.MainFragmentActivity;
import com.gardevik.field365.module.setting.SettingsActivity;
import com.gardevik.field365.module.setting.UserInfoActivity;
import com.gardevik.field365.module.tuku.TukuHelper;
import com.gardevik.field365.module.tuku.service.TukuService;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    private final Host host = new Host();
    private StubServer server;
    private MainFragmentActivity main;

    @Before
    public void setUp() {
        server = StubServer.start();
        server.reset();
        // Every test begins signed in, and main is the screen the tests drive.
        main = signIn(host);
    }

    @After
    public void tearDown() {
        main.finish();
        host.idle(100);
    }

    /** Signs in with the password (project 101) and waits for the Files page to show the server's tree. */
    public static MainFragmentActivity signIn(Host host) {
        SessionContext.setCurrentPrjId(101);
        // Project 101's data version is set to 0 here, so the wait below, which needs version 3,
        // passes only after sign-in has updated it.
        AppConfig.setDataVersion(101, 0);
        Activity a = host.start(new Intent(RuntimeEnvironment.getApplication(), SigninActivity.class));
        ((TextView) a.findViewById(R.id.login_nametext)).setText("13800000000");
        ((TextView) a.findViewById(R.id.login_password)).setText("123456");
        a.findViewById(R.id.btn_login).performClick();
        // Three conditions are awaited together: the main screen on top, a name from the server's
        // tree shown, and the updated data version.
        host.waitFor(() -> host.top() instanceof MainFragmentActivity && host.texts().contains("建筑")
                && AppConfig.getDataVersion(101) == 3);
        host.idle(300);
        return (MainFragmentActivity) host.top();
    }

    /** The shown row of a list whose texts include this one. */
    public static View row(ListView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View v = list.getChildAt(i);
            // Both the project-row name and the file-row name are tried, so this helper serves the
            // side menu and the Files list alike.
            for (int id : new int[]{R.id.prj_item_name, R.id.file_frag_list_item_filename}) {
                TextView t = v.findViewById(id);
                if (t != null && t.getText().toString().equals(text)) return v;
            }
        }
        throw new AssertionError("no row " + text);
    }

    public static void clickRow(ListView list, String text) {
        View v = row(list, text);
        int position = list.getPositionForView(v);
        // The adapter's item id for that position is passed along, as a real tap would pass it.
        list.performItemClick(v, position, list.getItemIdAtPosition(position));
    }

    private ListView openMenu() {
        // The home item is clicked only when the menu frame is not visible, so calling this on an
        // open menu does not click it again.
        if (main.findViewById(R.id.main_menu_frame).getVisibility() != View.VISIBLE) {
            shadowOf(main).clickMenuItem(android.R.id.home);
        }
        host.idle(200);
        return ((PullToRefreshListView) main.findViewById(R.id.ProjListView)).getRefreshableView();
    }

    private static boolean shown(View row, int id) {
        return row.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void opensOnFilesPageTitledWithProjectAfterSignInAndAtStartWithStoredUser() {
        assertEquals("城南商业综合体", main.getTitle().toString());
        assertEquals(0, main.getCurrentIndex());
        // After sign-in the server records project 101 as user 1's current project.
        assertEquals(101, server.currentProjectOf(1));

        main.finish();
        host.idle(100);
        // The app is started again with the signed-in user still stored, and it must reach the
        // main screen on the same project.
        host.launch();
        host.waitFor(() -> host.top() instanceof MainFragmentActivity);
        assertTrue(host.texts().contains("结构"));
        assertEquals("城南商业综合体", host.top().getTitle().toString());
    }

    @Test
    public void tabsAndSwipesSwitchPages() {
        ViewPager pager = main.findViewById(R.id.main_pager);
        pager.beginFakeDrag();
        // A leftward drag of 80% of the pager's width must land on index 1, whose tab is the
        // change-records tab.
        pager.fakeDragBy(-pager.getWidth() * 0.8f);
        pager.endFakeDrag();
        assertEquals(1, main.getCurrentIndex());
        assertTrue(main.findViewById(R.id.main_tab_bg).isSelected());

        main.findViewById(R.id.main_tab_recently).performClick();
        assertEquals(2, main.getCurrentIndex());
        assertTrue(main.findViewById(R.id.main_tab_recently).isSelected());
        assertFalse(main.findViewById(R.id.main_tab_bg).isSelected());
    }

    @Test
    public void sideMenuShowsUserProjectsAndBadges() throws Exception {
        // The avatar bytes are written to the path the user info names before the menu opens, and
        // the menu must then show them as a bitmap.
        java.io.File photo = new java.io.File(SessionContext.getUserInfo().getPhotoUrl());
        photo.getParentFile().mkdirs();
        java.nio.file.Files.write(photo.toPath(), server.avatar(1));
        // With project 102's data version at 0, its row must show the update badge, while the
        // current project 101 shows its marker and no badge.
        AppConfig.setDataVersion(102, 0);
        // The update-state flag must show the settings badge checked below, and it is turned off
        // at the end of the test.
        SessionContext.setUpdateState(true);
        ListView list = openMenu();
        assertTrue(host.texts().contains("张三"));
        assertTrue(((ImageView) main.findViewById(R.id.UserImgView)).getDrawable() instanceof BitmapDrawable);
        View current = row(list, "城南商业综合体");
        assertTrue(shown(current, R.id.prj_item_img));
        assertFalse(shown(current, R.id.prj_item_update_img));
        View other = row(list, "滨江住宅二期");
        assertFalse(shown(other, R.id.prj_item_img));
        assertTrue(shown(other, R.id.prj_item_update_img));
        assertTrue(main.findViewById(R.id.fragment_portal_menu_setting_state).getVisibility() == View.VISIBLE);
        SessionContext.setUpdateState(false);
    }

    @Test
    public void switchingProjectReloadsPagesAndTellsServer() {
        ListView list = openMenu();
        clickRow(list, "滨江住宅二期");
        // The other project's tree replaces the first one: one of its names must appear and the
        // first project's name must be gone.
        host.waitFor(() -> host.texts().contains("总图"));
        assertEquals("滨江住宅二期", main.getTitle().toString());
        assertFalse(host.texts().contains("建筑"));
        assertEquals(View.GONE, main.findViewById(R.id.main_menu_frame).getVisibility());
        host.waitFor(() -> server.currentProjectOf(1) == 102);

        list = openMenu();
        // Choosing the project that is already current keeps the menu open, unlike a real switch,
        // which closes it.
        clickRow(list, "滨江住宅二期");
        host.idle(300);
        assertEquals(View.VISIBLE, main.findViewById(R.id.main_menu_frame).getVisibility());

        // While the static writing flag is set, a switch is refused with a toast and the current
        // project stays 102; the flag is reset at once because it is static state.
        TukuService.isWriting = true;
        clickRow(list, "城南商业综合体");
        TukuService.isWriting = false;
        assertEquals("正在处理缓存数据，请稍后再切换项目", ShadowToast.getTextOfLatestToast());
        assertEquals(102, SessionContext.getCurrentPrjId());
    }

    @Test
    public void refreshingProjectListTakesServerListOrShowsFailure() {
        ListView list = openMenu();
        PullToRefreshListView ptr = main.findViewById(R.id.ProjListView);
        // The server's second project is renamed before the refresh, so the new name can come only
        // from a fresh fetch.
        server.projectsOf(1).get(1).name = "滨江住宅三期";
        main.findViewById(R.id.fragment_portal_menu_prj_refresh_text).performClick();
        host.waitFor(() -> host.texts().contains("滨江住宅三期") && !ptr.isRefreshing());

        ConnectivityManager cm = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the refresh must show the offline toast and the list must still
        // leave its refreshing state.
        shadowOf(cm).setActiveNetworkInfo(null);
        main.findViewById(R.id.fragment_portal_menu_prj_refresh_img).performClick();
        host.waitFor(() -> "当前网络不可用，请检查网络设置".equals(ShadowToast.getTextOfLatestToast()) && !ptr.isRefreshing());
    }

    @Test
    public void menuOpensSettingsAndUserInfoWhoseResultRefreshesTheMenu() {
        openMenu();
        main.findViewById(R.id.SystemBtn).performClick();
        host.idle(100);
        assertTrue(host.top() instanceof SettingsActivity);
        host.top().finish();
        host.idle(100);

        main.findViewById(R.id.UserInfoZone).performClick();
        host.idle(100);
        assertTrue(host.top() instanceof UserInfoActivity);
        host.top().finish();
        host.idle(100);
        UserInfo info = SessionContext.getUserInfo();
        info.setName("张三丰");
        SessionContext.update(info);
        // The session's user info is changed and RESULT_OK is delivered to the main screen by
        // hand, and the menu must then show the new name.
        shadowOf(main).receiveResult(new Intent(main, UserInfoActivity.class), Activity.RESULT_OK, null);
        assertTrue(host.texts().contains("张三丰"));
    }

    @Test
    public void actionBarInviteOpensInvitation() {
        shadowOf(main).clickMenuItem(R.id.main_menu_invite);
        host.idle(100);
        assertTrue(host.top() instanceof InvitationActivity);
    }

    @Test
    public void backClosesMenuThenLeaves() {
        openMenu();
        // The first back press only closes the side menu; the second one finishes the screen.
        main.onBackPressed();
        assertEquals(View.GONE, main.findViewById(R.id.main_menu_frame).getVisibility());
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void clearedCacheReloadsPagesOnReturn() {
        openMenu();
        main.findViewById(R.id.SystemBtn).performClick();
        host.idle(100);
        // clearDownloadFile asks for confirmation in a dialog, and its positive button clears the
        // cache, which removes project 101's database.
        TukuHelper.clearDownloadFile(host.top());
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        host.waitFor(() -> !TukuService.hasDb(101));
        // back on the main screen the tree is loaded and stored again
        host.waitFor(() -> host.top() == main && TukuService.hasDb(101) && host.texts().contains("结构"));
        // The clear-all-data flag must be off once the main screen has reloaded its tree.
        assertFalse(AppConfig.getAppClearAllDataFlag());
    }
}
