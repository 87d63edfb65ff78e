// Stand-in for the Umeng share SDK (a share and sign-in service, not rebuilt): the WeChat platform handler.
package com.umeng.socialize.weixin.controller;

import android.content.Context;
import android.content.pm.PackageManager;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.controller.UMSocialService;

public class UMWXHandler {
    private static final String WEIXIN_PACKAGE = "com.tencent.mm";
    private final Context context;

    public UMWXHandler(Context context, String appId, String appSecret) {
        this.context = context;
    }

    /** Whether WeChat is installed on the phone. */
    public boolean isClientInstalled() {
        try {
            context.getPackageManager().getPackageInfo(WEIXIN_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public void addToSocialSDK() {
        UMSocialService.addPlatform(SHARE_MEDIA.WEIXIN, WEIXIN_PACKAGE);
    }
}
