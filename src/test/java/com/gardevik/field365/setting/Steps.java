package com.gardevik.field365.setting;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.EditText;

import com.gardevik.field365.Host;
import com.gardevik.field365.R;
import com.gardevik.field365.common.context.SessionContext;
import com.gardevik.field365.module.login.SigninActivity;
import com.gardevik.field365.module.login.SigninFirstActivity;
import com.gardevik.field365.module.mainpage.activity.MainFragmentActivity;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import static org.robolectric.Shadows.shadowOf;

/** Test helper of the settings area: signs in through the sign-in screen, sets the phone's network, hands results back. */
public final class Steps {
    private Steps() {
    }

    /** From the app's start (or the sign-in screen already up) to the main screen. */
    public static void as(Host host, String mobile, String password) {
        if (!(host.top() instanceof SigninActivity)) {
            SessionContext.Logout(); // a new phone: no user kept in memory by an earlier test of the class
            host.launch();
            host.waitFor(() -> host.top() instanceof SigninFirstActivity);
            host.top().findViewById(R.id.image_user_login).performClick();
            host.follow();
        }
        ((EditText) host.top().findViewById(R.id.login_nametext)).setText(mobile);
        ((EditText) host.top().findViewById(R.id.login_password)).setText(password);
        host.top().findViewById(R.id.btn_login).performClick();
        host.waitFor(() -> host.top() instanceof MainFragmentActivity);
    }

    public static void network(int type) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                type, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** Taps a control of the main screen (side menu) and returns the screen it opens. */
    public static Activity tap(Host host, int id) {
        host.top().findViewById(id).performClick();
        host.follow();
        return host.top();
    }

    /** The top activity has finished with a result: hands it to the caller, as the phone does. */
    public static void returnTo(Activity caller, Activity finished) {
        shadowOf(caller).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(),
                shadowOf(finished).getResultIntent());
    }
}
