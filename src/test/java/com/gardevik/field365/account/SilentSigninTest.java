/*
 * Checks sign-in without the password screen. After setUp signs in user 1, an expired session or a
 * signed-out client with a stored user makes the next request sign in with the stored token first.
 * The sequence then moves from 2 to 3 and the request's reply still arrives. When the token is
 * refused after a password reset, a dialog asks the user to sign in again, and the request's
 * callback gets no reply.
 */
package com.gardevik.field365.account;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;

import com.gardevik.field365.Host;
import com.gardevik.field365.R;
import com.gardevik.field365.base.BaseRequestCallBack;
import com.gardevik.field365.base.MyApplication;
import com.gardevik.field365.common.context.SessionContext;
import com.gardevik.field365.module.login.SigninActivity;
import com.gardevik.field365.module.project.PrjService;
import com.gardevik.field365.utils.AuthUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.concurrent.atomic.AtomicReference;

import stubserver.StubServer;

import static com.gardevik.field365.account.AccountSteps.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SilentSigninTest {
    private final Host host = new Host();
    /**
     * Holds the body of the last successful reply; null means none yet, so steps set it back to
     * null before reusing it.
     */
    private final AtomicReference<String> reply = new AtomicReference<>();
    private StubServer server;

    @Before
    public void setUp() {
        server = StubServer.start();
        server.reset();
        signIn(host, "13800000000", "123456");
    }

    private BaseRequestCallBack keepReply() {
        return new BaseRequestCallBack(host.top()) {
            @Override
            public boolean onSuccess(String result) {
                reply.set(result);
                return true;
            }
        };
    }

    @Test
    public void unauthorizedReplySignsInWithStoredTokenAndRepeatsRequest() {
        // The old cookie value is kept to show later that a new session was issued.
        String oldCookie = MyApplication.getInstance().getCookieStore().getCookies().get(0).getValue();
        // the main screen's first loads end before the sessions do (a second silent sign-in meanwhile answers 98)
        host.idle(2000);
        server.expireSessions();
        PrjService.getProjectList(keepReply());
        host.waitFor(() -> reply.get() != null);
        // The reply names project 102 from user 1's list, so the original request was repeated
        // after the new sign-in and its answer delivered.
        assertTrue(reply.get().contains("滨江住宅二期"));
        // validate 61 sent the stored sequence 2 and the client keeps 3 for the next time
        assertEquals(3L, (long) SessionContext.getUserInfo().getSequence());
        assertNotEquals(oldCookie, MyApplication.getInstance().getCookieStore().getCookies().get(0).getValue());
        // The current project chosen at sign-in, 101, is still the server's value for user 1 after
        // the silent sign-in.
        assertEquals(101, server.currentProjectOf(1));
    }

    @Test
    public void signedOutClientWithStoredUserSignsInBeforeTheRequest() {
        // a failed password attempt leaves the client signed out with the stored user, as a restart does
        Activity signin = open(host, SigninActivity.class);
        // Only the password is typed; the name field already holds the remembered number, so the
        // server answers with its own message.
        type(signin, R.id.login_password, "wrong");
        signin.findViewById(R.id.btn_login).performClick();
        waitForToast(host, "用户名或密码错误");
        PrjService.getProjectList(keepReply());
        host.waitFor(() -> reply.get() != null);
        // The sequence went from 2 to 3, which shows a sign-in with the stored token came before
        // the request.
        assertEquals(3L, (long) SessionContext.getUserInfo().getSequence());
    }

    @Test
    public void rejectedTokenAsksToSignInAgain() {
        // a password reset elsewhere ends the stored sign-in
        AuthUtils.getInstance().GetSMS("13800000000", "reset", keepReply());
        host.waitFor(() -> reply.get() != null);
        // Cleared so the next wait sees only the reply to the reset.
        reply.set(null);
        AuthUtils.getInstance().ResetPwd(AuthUtils.getInstance().new ResetPwdParam("13800000000",
                server.lastSmsCode("13800000000"), "newpass"), keepReply());
        host.waitFor(() -> reply.get() != null);
        reply.set(null);

        PrjService.getProjectList(keepReply());
        // the loading dialog of the sign-in is an AlertDialog too
        host.waitFor(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("登陆信息失效，请重新登陆", shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.waitFor(() -> host.top() instanceof SigninActivity);
        // The project-list request never reached onSuccess.
        assertNull(reply.get());
    }
}
