/*
 * Registers the three login-event subscribers with the default event bus; init must run before a
 * LoginEvent is posted, or those handlers miss it.
 */
package com.gardevik.field365.common.subscriber;

import org.simple.eventbus.EventBus;

public class SubscriberManager {

    public static void init() {
        // 下载用户头像
        EventBus.getDefault().register(new DownloadUserPhotoSubscriber());
        // 上传离线日志
        EventBus.getDefault().register(new UploadOffLineLogSubscriber());
        // 登录后初始化AppOss
        EventBus.getDefault().register(new OssInitSubscriber());
    }

    /**
     * Registers any other object with the same default bus that init uses.
     */
    public static void addSubscriber(Object subscriber) {
        EventBus.getDefault().register(subscriber);
    }
}
