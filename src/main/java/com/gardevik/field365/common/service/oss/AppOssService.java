package com.gardevik.field365.common.service.oss;

import android.app.Application;

/**
 * 图片存储(OSS)服务
 */
public class AppOssService {
    private static Application application;

    public static void init(Application app) {
        application = app;
    }

    /**
     * 登录后取得访问票据
     */
    public static void init2() {
    }
}
