/*
 * Static helpers for cleaning and checking phone numbers and for turning on the action bar's up
 * button.
 */
package com.gardevik.field365.utils;

import android.app.ActionBar;
import android.app.Activity;

/**
 * 界面工具：手机号整理与校验、ActionBar样式
 */
public class UIHelper {
    private static final UIHelper instance = new UIHelper();

    public static UIHelper getInstance() {
        return instance;
    }

    /**
     * 去掉手机号中的空格、横线和括号
     *
     * @return 整理后的号码，不为null
     */
    public static String fixCellPhone(String phone) {
        if (phone == null) {
            return "";
        }
        // Meant to run before checkCellPhone: "+86 138-0000-0000" becomes "+8613800000000", which
        // then matches.
        return phone.replaceAll("[\\s\\-()]", "");
    }

    /**
     * 校验手机号：11位，以1开头，可带+86或86前缀
     */
    public static boolean checkCellPhone(String phone) {
        return phone != null && phone.matches("^((\\+86)|(86))?(1)\\d{10}$");
    }

    /**
     * ActionBar显示返回按钮
     */
    public static void makeActionBarBeauty(Activity activity) {
        ActionBar bar = activity.getActionBar();
        // Activities without an action bar are left unchanged.
        if (bar != null) {
            bar.setDisplayHomeAsUpEnabled(true);
        }
    }
}
