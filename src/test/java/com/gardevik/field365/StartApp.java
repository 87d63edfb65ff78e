package com.gardevik.field365;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import stubphone.ContactsProvider;
import stubserver.StubServer;

/**
 * The start command (see README): starts the server stand-in, then the app as a phone's launcher
 * does, runs it for some simulated seconds, prints the screen that is up with its texts and saves
 * a screenshot. Not a test: its name keeps it out of the suite.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        StubServer.start();
        Robolectric.setupContentProvider(ContactsProvider.class, "com.android.contacts");
        Host host = new Host();
        host.launch();
        host.idle(Long.getLong("start.seconds", 3) * 1000);
        Activity top = host.top();
        System.out.println("Screen: " + top.getClass().getName());
        for (String text : host.texts()) {
            System.out.println("  " + text);
        }
        if (ShadowToast.getTextOfLatestToast() != null) {
            System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
        }
        File png = new File("target/start.png");
        host.screenshot(png);
        System.out.println("Screenshot: " + png.getAbsolutePath());
    }
}
