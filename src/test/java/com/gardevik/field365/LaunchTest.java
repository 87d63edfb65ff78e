/*
 * Robolectric test that starts the app the way a launcher would. It checks that the splash screen
 * shows its version label and then, after some simulated time, moves on to the sign-in chooser.
 */
package com.gardevik.field365;

import android.app.Activity;
import android.widget.TextView;

import com.gardevik.field365.module.login.LogoActivity;
import com.gardevik.field365.module.login.SigninFirstActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    @Test
    public void launcherShowsSplashThenSigninChooserWhenNoUserIsStored() {
        Host host = new Host();
        Activity splash = host.launch();
        assertTrue(splash instanceof LogoActivity);
        assertEquals("2.0.1(尝鲜版)", ((TextView) splash.findViewById(R.id.logo_textView1)).getText().toString());

        // Idling runs the looper and lets Host start the chooser the splash asks for and drop the
        // finishing splash.
        host.idle(1100);
        Activity chooser = host.top();
        assertTrue(chooser instanceof SigninFirstActivity);
        assertTrue(splash.isFinishing());
        assertNotNull(chooser.findViewById(R.id.image_user_login));
        assertNotNull(chooser.findViewById(R.id.image_user_qr));
        assertTrue(host.texts().contains("忘记密码"));
    }
}
