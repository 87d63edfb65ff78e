// Stand-in for the Umeng share SDK (a share and sign-in service, not rebuilt): hands the share text to the
// platform's app with an ACTION_SEND intent; the platform must have been added (UMWXHandler.addToSocialSDK).
package com.umeng.socialize.controller;

import android.content.Context;
import android.content.Intent;

import com.umeng.socialize.bean.SHARE_MEDIA;

import java.util.EnumMap;
import java.util.Map;

public class UMSocialService {
    private static final Map<SHARE_MEDIA, String> platformPackages = new EnumMap<>(SHARE_MEDIA.class);
    private String shareContent;

    /** Called by a platform handler's addToSocialSDK: the platform's app package. */
    public static synchronized void addPlatform(SHARE_MEDIA platform, String appPackage) {
        platformPackages.put(platform, appPackage);
    }

    public void setShareContent(String content) {
        shareContent = content;
    }

    public void postShare(Context context, SHARE_MEDIA platform) {
        String appPackage;
        synchronized (UMSocialService.class) {
            appPackage = platformPackages.get(platform);
        }
        if (appPackage == null) {
            throw new IllegalStateException(platform + " was not added to the SDK");
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setPackage(appPackage);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, shareContent);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
