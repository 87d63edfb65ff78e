/*
 * Application subclass that stores itself in a static field on creation and then initialises
 * ContextManager. It also creates, on first request, a preferences-backed cookie store that later
 * calls reuse.
 */
package com.gardevik.field365.base;

import android.app.Application;

import com.gardevik.field365.common.context.ContextManager;
import com.gardevik.field365.module.mainpage.IMainActivityViewInterface;
import com.lidroid.xutils.util.LogUtils;
import com.lidroid.xutils.util.PreferencesCookieStore;

import java.util.Date;

public class MyApplication extends Application {
    /**
     * Set once, when the class loads.
     */
    public static Date lastLoginTime = new java.util.Date();
    private static MyApplication instance;
    public IMainActivityViewInterface mainPage;

    private PreferencesCookieStore cookieStore;
    public PreferencesCookieStore getCookieStore() {
        // Created on the first call and reused afterwards; it needs onCreate to have set instance.
        if (cookieStore == null) {
            cookieStore = new PreferencesCookieStore(
                    instance.getApplicationContext());

        }
        return cookieStore;
    }

    public static MyApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        LogUtils.e("MyApplication-onCreate-start");
        // instance is assigned before ContextManager.init, so any code reached from there through
        // getInstance sees this object and not null.
        instance = this;
        ContextManager.init();
        LogUtils.e("MyApplication-onCreate-end");
    }

}
