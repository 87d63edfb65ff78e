/*
 * Drives the registration screen against the stub server. The form asks for an SMS code, and the
 * screen shows the same code index the server issued. Typing the server's code enables
 * registration, which ends on the main screen signed in as the new user. Other cases cover a
 * number already registered, a wrong code, leaving by Home, which clears the draft cache, and the
 * send button's countdown.
 */
package com.gardevik.field365.account;

import android.app.Activity;
import android.os.Looper;
import android.widget.TextView;

import com.gardevik.field365.Host;
import com.gardevik.field365.R;
import com.gardevik.field365.common.cache.ICacheFactory;
import com.gardevik.field365.common.context.SessionContext;
import com.gardevik.field365.module.login.RegisterActivity;
import com.gardevik.field365.module.mainpage.activity.MainFragmentActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import stubserver.StubServer;

import static com.gardevik.field365.account.AccountSteps.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RegisterTest {
    private final Host host = new Host();
    /**
     * Set in setUp right after a reset, so each test starts from the same stub state.
     */
    private StubServer server;

    @Before
    public void setUp() {
        server = StubServer.start();
        server.reset();
    }

    /** Fills the form, asks for a code and waits for the code index to arrive. */
    private Activity askCode(String mobile) {
        Activity reg = open(host, RegisterActivity.class);
        type(reg, R.id.RegCellPhoneNumber, mobile);
        type(reg, R.id.RegUserName, "王五");
        type(reg, R.id.RegPassword, "secret1");
        reg.findViewById(R.id.QuerySMSVerifyCodeBtm).performClick();
        // The wait needs both the server to hold an index for this number and the screen to show
        // that same index, so a pending or earlier value is not read.
        host.waitFor(() -> server.lastSmsCodeIndex(mobile) != null
                && server.lastSmsCodeIndex(mobile).equals(text(reg, R.id.SMSCode_index)));
        return reg;
    }

    @Test
    public void registerWithSmsCodeThenSignedIn() {
        Activity reg = askCode("13700000001");
        TextView send = reg.findViewById(R.id.QuerySMSVerifyCodeBtm);
        assertFalse(send.isEnabled());
        // One simulated second after the click turns the label to 59s while the button stays off.
        host.idle(1000);
        assertEquals("获取验证码(59s)", send.getText().toString());
        assertFalse(send.isEnabled());

        type(reg, R.id.VerifySMSCode, server.lastSmsCode("13700000001"));
        // Only with the code typed does the register button become enabled.
        assertTrue(reg.findViewById(R.id.RegTextView).isEnabled());
        reg.findViewById(R.id.RegTextView).performClick();
        host.waitFor(() -> host.top() instanceof MainFragmentActivity);
        // the main screen's own loading dialog closes as well
        host.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        // The server kept the password from the form, so the new account can sign in with it.
        assertTrue(server.passwordMatches("13700000001", "secret1"));
        assertEquals("王五", SessionContext.getUserInfo().getName());
    }

    @Test
    public void takenNumberAndWrongCodeShowServerMessages() {
        Activity reg = open(host, RegisterActivity.class);
        type(reg, R.id.RegCellPhoneNumber, "13800000000");
        type(reg, R.id.RegUserName, "王五");
        type(reg, R.id.RegPassword, "secret1");
        reg.findViewById(R.id.QuerySMSVerifyCodeBtm).performClick();
        waitForToast(host, "该手机号已注册");
        // A refused number leaves the send button enabled, so no countdown started.
        assertTrue(reg.findViewById(R.id.QuerySMSVerifyCodeBtm).isEnabled());

        reg = askCode("13700000002");
        type(reg, R.id.VerifySMSCode, "000000");
        reg.findViewById(R.id.RegTextView).performClick();
        waitForToast(host, "验证码错误");
        // After the server's error the loading dialog is closed, the register screen is still on
        // top and the server has no user for the number.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertSame(reg, host.top());
        assertNull(server.user("13700000002"));

        // leaving by the action bar's Home drops the draft
        reg.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        host.idle(50);
        assertFalse(ICacheFactory.getCache("field365_regist_temp_cache").isContain("REG_SCENE_KEY"));
    }

    @Test
    public void countdownStopsAtZero() {
        Activity reg = askCode("13700000003");
        // 61 simulated seconds run the whole 60-second countdown with one second to spare.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        TextView send = reg.findViewById(R.id.QuerySMSVerifyCodeBtm);
        assertEquals("获取验证码", send.getText().toString());
        assertTrue(send.isEnabled());
        // without a valid number the button stays off: no tick after zero turns it back on
        type(reg, R.id.RegCellPhoneNumber, "");
        // Two more seconds give any leftover tick time to run; the button staying off shows the
        // countdown is over.
        host.idle(2000);
        assertFalse(send.isEnabled());
    }
}
