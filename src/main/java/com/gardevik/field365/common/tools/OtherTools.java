/*
 * Package lookups through the application's PackageManager. Each method turns a
 * NameNotFoundException into a fallback result instead of throwing.
 */
package com.gardevik.field365.common.tools;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.gardevik.field365.base.MyApplication;

/**
 * 其他工具：本应用的包信息、其他应用是否安装
 */
public class OtherTools {

    public static PackageInfo getPackageInfo() {
        MyApplication app = MyApplication.getInstance();
        try {
            return app.getPackageManager().getPackageInfo(app.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            // On failure the result is an empty PackageInfo, so fields such as versionName are
            // null rather than the call throwing.
            return new PackageInfo();
        }
    }

    public static boolean isAppInstalled(String packageName) {
        try {
            MyApplication.getInstance().getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            // A missing package is the only case reported as not installed.
            return false;
        }
    }

    public static boolean isQQInstalled() {
        return isAppInstalled("com.tencent.mobileqq");
    }
}
