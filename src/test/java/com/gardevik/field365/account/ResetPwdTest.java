/*
 * Runs the reset-password flow from the sign-in chooser. A phone number typed with spaces is sent
 * for an SMS code, mismatched passwords are refused on the device, and a matching pair resets the
 * password on the stub server and returns to the chooser. The old password is then refused and the
 * new one signs in. A second test checks that the code button's countdown ends after a minute and
 * leaves nothing scheduled on the main looper.
 */
package com.gardevik.field365.account;

import android.app.Activity;
import android.os.Looper;

import com.gardevik.field365.Host;
import com.gardevik.field365.R;
import com.gardevik.field365.module.login.ResetPwdActivity;
import com.gardevik.field365.module.login.SigninActivity;
import com.gardevik.field365.module.login.SigninFirstActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import stubserver.StubServer;

import static com.gardevik.field365.account.AccountSteps.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ResetPwdTest {
    private final Host host = new Host();

    @Test
    public void resetBySmsCodeThenNewPasswordSignsInAndOldFails() {
        StubServer server = StubServer.start();
        server.reset();
        open(host, SigninFirstActivity.class).findViewById(R.id.btn_switching_account).performClick();
        host.idle(50);
        Activity reset = host.top();
        assertTrue(reset instanceof ResetPwdActivity);
        assertEquals("重置密码", reset.getActionBar().getTitle().toString());

        // The number is typed with spaces, yet the code is later looked up under the digits-only
        // number, so the spaces never reach the server.
        type(reset, R.id.phonenumber, "139 0000 0000");
        reset.findViewById(R.id.GetPwdSMSVerifyCodeBtm).performClick();
        waitForToast(host, "校验码发送成功！");
        assertFalse(reset.findViewById(R.id.GetPwdSMSVerifyCodeBtm).isEnabled());

        type(reset, R.id.VerifySMSCodeForRSTPWD, server.lastSmsCode("13900000000"));
        type(reset, R.id.input_password, "abcdef");
        type(reset, R.id.input_password_again, "abcdeg");
        reset.findViewById(R.id.btn_reset_next).performClick();
        // There is no wait here because the mismatch is caught before any request, so the toast is
        // already set.
        assertEquals("请保证输入的密码一致", ShadowToast.getTextOfLatestToast());

        type(reset, R.id.input_password_again, "abcdef");
        reset.findViewById(R.id.btn_reset_next).performClick();
        waitForToast(host, "修改密码成功");
        host.waitFor(() -> host.top() instanceof SigninFirstActivity);
        assertTrue(server.passwordMatches("13900000000", "abcdef"));

        Activity signin = open(host, SigninActivity.class);
        type(signin, R.id.login_nametext, "13900000000");
        type(signin, R.id.login_password, "654321");
        signin.findViewById(R.id.btn_login).performClick();
        waitForToast(host, "用户名或密码错误");
        signIn(host, "13900000000", "abcdef");
    }

    @Test
    public void countdownStopsAtZero() {
        StubServer.start().reset();
        open(host, SigninFirstActivity.class).findViewById(R.id.btn_switching_account).performClick();
        host.idle(50);
        Activity reset = host.top();
        type(reset, R.id.phonenumber, "13900000000");
        reset.findViewById(R.id.GetPwdSMSVerifyCodeBtm).performClick();
        waitForToast(host, "校验码发送成功！");
        // 61 simulated seconds cover the 60-second countdown.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertTrue(reset.findViewById(R.id.GetPwdSMSVerifyCodeBtm).isEnabled());
        // nothing is left ticking on the screen
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }
}
