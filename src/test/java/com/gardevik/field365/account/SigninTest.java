/*
 * Covers password sign-in. The chooser opens the sign-in, register and reset screens. A good
 * password stores the user, project list, current project and session cookie and opens the main
 * screen. A wrong or empty password keeps the user on the sign-in screen. setUp resets the stub
 * server and signs out, so no session carries over between tests.
 */
package com.gardevik.field365.account;

import android.app.Activity;
import android.app.Dialog;

import com.gardevik.field365.Host;
import com.gardevik.field365.R;
import com.gardevik.field365.base.MyApplication;
import com.gardevik.field365.common.context.SessionContext;
import com.gardevik.field365.config.AppConfig;
import com.gardevik.field365.models.UserInfo;
import com.gardevik.field365.module.login.RegisterActivity;
import com.gardevik.field365.module.login.ResetPwdActivity;
import com.gardevik.field365.module.login.SigninActivity;
import com.gardevik.field365.module.login.SigninFirstActivity;
import com.gardevik.field365.module.mainpage.activity.MainFragmentActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

import static com.gardevik.field365.account.AccountSteps.*;
import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class SigninTest {
    private final Host host = new Host();

    @Before
    public void setUp() {
        StubServer.start().reset();
        SessionContext.Logout();
    }

    @Test
    public void chooserOpensSigninRegisterAndReset() {
        host.launch();
        // The chooser is expected on top only after 1100 ms of idle time following launch.
        host.idle(1100);
        Activity chooser = host.top();
        chooser.findViewById(R.id.image_user_login).performClick();
        host.idle(50);
        assertTrue(host.top() instanceof SigninActivity);
        // Opening the sign-in screen also finishes the chooser.
        assertTrue(chooser.isFinishing());

        open(host, SigninFirstActivity.class).findViewById(R.id.image_user_qr).performClick();
        host.idle(50);
        assertTrue(host.top() instanceof RegisterActivity);

        open(host, SigninFirstActivity.class).findViewById(R.id.btn_switching_account).performClick();
        host.idle(50);
        assertTrue(host.top() instanceof ResetPwdActivity);
    }

    @Test
    public void passwordSignInStoresSessionAndOpensMainScreen() {
        host.launch();
        host.idle(1100);
        host.top().findViewById(R.id.image_user_login).performClick();
        host.idle(50);
        Activity signin = host.top();
        type(signin, R.id.login_nametext, "13800000000");
        type(signin, R.id.login_password, "123456");
        signin.findViewById(R.id.btn_login).performClick();
        // The dialog is taken right after the click, before any reply, so it is the loading dialog
        // of this request.
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading.isShowing());

        host.waitFor(() -> host.top() instanceof MainFragmentActivity);
        assertFalse(loading.isShowing());
        assertTrue(signin.isFinishing());
        UserInfo user = SessionContext.getUserInfo();
        assertEquals(1, user.getUserID());
        assertEquals("张三", user.getName());
        // The stored sequence is 2 after this sign-in; SilentSigninTest expects it to become 3
        // after a sign-in with the stored token.
        assertEquals(2L, (long) user.getSequence());
        assertEquals(2, SessionContext.getPrjList().size());
        assertEquals(101, SessionContext.getCurrentPrjId());
        assertEquals(101, StubServer.get().currentProjectOf(1));
        // The session is held in the app's cookie store as its first cookie, named SESSIONID.
        assertEquals("SESSIONID", MyApplication.getInstance().getCookieStore().getCookies().get(0).getName());

        // the account is remembered for the next sign-in
        assertEquals("13800000000", AppConfig.getLastUserCell());
        // A newly opened sign-in screen fills its name field with the remembered number.
        assertEquals("13800000000", text(open(host, SigninActivity.class), R.id.login_nametext));
    }

    @Test
    public void wrongPasswordShowsServerMessageAndEmptyFieldIsRefused() {
        Activity signin = open(host, SigninActivity.class);
        type(signin, R.id.login_nametext, "13800000000");
        signin.findViewById(R.id.btn_login).performClick();
        // With the password empty the check runs before any request, so the toast is already set
        // without waiting.
        assertEquals("请检查用户名密码", ShadowToast.getTextOfLatestToast());

        type(signin, R.id.login_password, "wrong");
        signin.findViewById(R.id.btn_login).performClick();
        Dialog loading = ShadowDialog.getLatestDialog();
        waitForToast(host, "用户名或密码错误");
        assertFalse(loading.isShowing());
        assertSame(signin, host.top());
        // No user is stored after the failure because setUp signed out first.
        assertNull(SessionContext.getUserInfo());
    }
}
