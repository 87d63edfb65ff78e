/*
 * Drives the settings screen, opened from the main screen's side menu, against the stub server. It
 * covers the version check and update install, the download-network choice, clearing downloaded
 * data, the transfer list and QQ service, and logout followed by a second user's sign-in. Every
 * test starts signed in as the first user with SettingsActivity open. The shared Host keeps the
 * activity stack, and the settings field is replaced whenever a test reopens the screen.
 */
package com.gardevik.field365.setting;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.gardevik.field365.Host;
import com.gardevik.field365.R;
import com.gardevik.field365.base.MyApplication;
import com.gardevik.field365.common.context.SessionContext;
import com.gardevik.field365.common.service.login.LoginService;
import com.gardevik.field365.config.AppConfig;
import com.gardevik.field365.module.download.activity.DownloadListActivity;
import com.gardevik.field365.module.login.SigninActivity;
import com.gardevik.field365.module.setting.SettingsActivity;
import com.gardevik.field365.module.setting.UpdateDialog;
import com.gardevik.field365.module.tuku.TukuHelper;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import stubserver.StubServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 1-5, 7, 9: the settings screen. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * The server and host are created per test instance; settings holds the screen currently under
     * test and is reassigned by open().
     */
    private final StubServer server = StubServer.start();
    private final Host host = new Host();
    private Activity settings;

    @Before
    public void setUp() {
        server.reset();
        Steps.as(host, "13800000000", "123456");
        // as a user: Settings opens once the Files page shows the project's tree (its save is then queued first)
        host.waitFor(() -> host.texts().contains("结构"));
        settings = open();
    }

    private Activity open() {
        // Taps the side-menu control and asserts the screen that comes up, so a wrong id fails
        // here rather than later with a cast or a null view.
        Activity a = Steps.tap(host, R.id.SystemBtnLy);
        assertTrue(a instanceof SettingsActivity);
        return a;
    }

    private void click(int id) {
        // Looks the view up in the current settings activity, so after a reopen it acts on the new
        // instance.
        settings.findViewById(id).performClick();
    }

    @Test
    public void updateCheckShowsDialogDownloadsAndInstallsThenBadge() throws Exception {
        // Before any check, the version text shows the installed version and the update badge is
        // hidden.
        assertEquals("2.0.1", ((TextView) settings.findViewById(R.id.settings_checkVersionLayout_content)).getText().toString());
        assertEquals(View.GONE, settings.findViewById(R.id.settings_checkVersionLayout_update_img).getVisibility());
        click(R.id.settings_checkVersionLayout);
        // The version check answers asynchronously; the test waits for the UpdateDialog, whose
        // title carries the server's newer version.
        host.waitFor(() -> ShadowDialog.getLatestDialog() instanceof UpdateDialog);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("发现新版本 2.0.2", shadowOf(dialog).getTitle().toString());
        assertTrue(host.texts().contains("修复若干问题，提升图纸加载速度"));
        dialog.findViewById(R.id.update_ok).performClick();
        Intent install = null;
        // The download runs off the main thread, so each round gives the main looper 50 ms and
        // sleeps 20 ms of real time, for up to 200 rounds (10 s of looper time, 4 s of sleep),
        // until an activity start appears.
        for (int i = 0; i < 200 && install == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
            install = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The install intent must point at a file whose bytes equal the package the stub server
        // offered.
        assertArrayEquals(server.latestVersion().pkg, Files.readAllBytes(new File(install.getData().getPath()).toPath()));
        assertFalse(dialog.isShowing());

        // Finishing and reopening settings checks that the badge shown on a new instance reflects
        // the newer version found earlier.
        settings.finish();
        host.idle(100);
        settings = open();
        assertEquals(View.VISIBLE, settings.findViewById(R.id.settings_checkVersionLayout_update_img).getVisibility());
    }

    @Test
    public void noNewerVersionSaysSo() {
        // With versionCode 201 on the server, the check reports no newer version, so only a toast
        // appears and the stored update state stays false.
        server.latestVersion().versionCode = 201;
        click(R.id.settings_checkVersionLayout);
        host.waitFor(() -> "暂未检测到新版本...".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(SessionContext.getUpdateState());
    }

    @Test
    public void downloadNetworkFromSwitchAndDialogIsFollowedByDownloads() {
        // With mobile data active and the switch turned on, validateNet runs the callback straight
        // away, so runs goes from 0 to 1.
        Steps.network(ConnectivityManager.TYPE_MOBILE);
        click(R.id.settings_downloadTypeLayout_switch);
        assertTrue(AppConfig.isMobile());
        assertEquals("2G/3G/4G以及WIFI", ((TextView) settings.findViewById(R.id.settings_downloadTypeLayout_content)).getText().toString());
        // A one-element array lets the lambda count its calls, since a lambda cannot assign a
        // local variable.
        int[] runs = {0};
        TukuHelper.validateNet(settings, v -> runs[0]++);
        assertEquals(1, runs[0]);

        // Item 1 of the network dialog selects Wi-Fi only and turns the switch off, so validateNet
        // now shows a confirm dialog instead of running the callback, and runs stays at 1.
        click(R.id.settings_downloadTypeLayout);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(dialog).clickOnItem(1);
        assertEquals("仅WIFI", ((TextView) settings.findViewById(R.id.settings_downloadTypeLayout_content)).getText().toString());
        assertFalse(AppConfig.isMobile());
        assertFalse(((android.widget.Switch) settings.findViewById(R.id.settings_downloadTypeLayout_switch)).isChecked());
        TukuHelper.validateNet(settings, v -> runs[0]++);
        assertEquals("会使用您的流量，是否继续操作？", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals(1, runs[0]);
    }

    @Test
    public void clearDownloadedDataAfterConfirm() {
        // Creates an attach folder under the save path so the test can see it removed after the
        // confirm.
        File attach = new File(AppConfig.getFileSavePath() + "attach/a.pdf");
        attach.getParentFile().mkdirs();
        assertTrue(new File(attach.getPath()).getParentFile().exists());
        click(R.id.settings_restartLayout);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("此操作会删除所有已经下载的目录及图纸！确定恢复吗？", shadowOf(confirm).getMessage().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.waitFor(() -> "清除成功！".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(settings.isFinishing());
        // the main screen below has taken the flag on its return and reloads its pages
        assertFalse(AppConfig.getAppClearAllDataFlag());
        assertFalse(attach.getParentFile().exists());
    }

    @Test
    public void transferListAndQQService() {
        // follow() brings up the activity started by the click, so top() returns the transfer
        // list.
        click(R.id.settings_downloadLayout);
        host.follow();
        assertTrue(host.top() instanceof DownloadListActivity);

        click(R.id.settings_QQServiceLayout);
        assertEquals("请安装QQ后再次尝试", ShadowToast.getTextOfLatestToast());
        // Registering a package named com.tencent.mobileqq with the shadow package manager is what
        // turns the toast into a chat intent on the second click.
        PackageInfo qq = new PackageInfo();
        qq.packageName = "com.tencent.mobileqq";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(qq);
        click(R.id.settings_QQServiceLayout);
        Intent chat = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("mqqwpa://im/chat?chat_type=wpa&uin=800000365", chat.getDataString());
    }

    @Test
    public void logoutThenAnotherUserSeesOnlyTheirProjects() {
        // The first user has two projects. After logout, the list, user info, login flag and
        // cookies are empty, and the sign-in screen is started with FLAG_ACTIVITY_CLEAR_TASK.
        assertEquals(2, SessionContext.getPrjList().size());
        click(R.id.settings_logoutAccount);
        Intent signin = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
        assertEquals(SigninActivity.class.getName(), signin.getComponent().getClassName());
        assertTrue((signin.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertTrue(settings.isFinishing());
        assertEquals(null, SessionContext.getUserInfo());
        assertFalse(LoginService.isLogin());
        assertTrue(MyApplication.getInstance().getCookieStore().getCookies().isEmpty());
        assertTrue(SessionContext.getPrjList().isEmpty());

        // Once follow() brings up the sign-in screen, Steps.as finds it on top and skips
        // relaunching, then signs in the second user, who has one project with id 101.
        host.follow();
        Steps.as(host, "13900000000", "654321");
        assertEquals(1, SessionContext.getPrjList().size());
        // A short idle lets the main screen fill its project list before it is read.
        host.idle(200);
        ListView menu = ((PullToRefreshListView) host.top().findViewById(R.id.ProjListView)).getRefreshableView();
        // The adapter count includes the pull-to-refresh list's header and footer views, so they
        // are subtracted to count project rows only.
        assertEquals(1, menu.getAdapter().getCount() - menu.getHeaderViewsCount() - menu.getFooterViewsCount());
        assertEquals(101, SessionContext.getCurrentPrjId());
        assertNotNull(SessionContext.getUserInfo());
    }
}
