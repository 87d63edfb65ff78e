/*
 * Helpers the account tests share. They open a screen through the Host with an explicit Intent and
 * write or read a TextView by id. They also sign in on the password screen and wait for the main
 * screen or for a given toast text. The screen must already be open before type or text is called.
 */
package com.gardevik.field365.account;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.gardevik.field365.Host;
import com.gardevik.field365.R;
import com.gardevik.field365.module.login.SigninActivity;
import com.gardevik.field365.module.mainpage.activity.MainFragmentActivity;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Steps the account tests share. */
final class AccountSteps {
    private AccountSteps() {
    }

    static Activity open(Host host, Class<? extends Activity> screen) {
        return host.start(new Intent(RuntimeEnvironment.getApplication(), screen));
    }

    /**
     * The view is cast to TextView, so the id must name a TextView or a subclass such as EditText;
     * an id missing from the layout gives null and setText throws a NullPointerException.
     */
    static void type(Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Signs in on the password screen and waits for the main screen. */
    static void signIn(Host host, String mobile, String password) {
        Activity a = open(host, SigninActivity.class);
        type(a, R.id.login_nametext, mobile);
        type(a, R.id.login_password, password);
        a.findViewById(R.id.btn_login).performClick();
        host.waitFor(() -> host.top() instanceof MainFragmentActivity);
    }

    static void waitForToast(Host host, String text) {
        // Calling equals on text keeps the condition false instead of throwing while no toast has
        // been shown yet and the latest text is null.
        host.waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }
}
