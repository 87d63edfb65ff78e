/*
 * Event bus subscriber that calls AppOssService.init2 each time a LoginEvent is posted, once
 * registered.
 */
package com.gardevik.field365.common.subscriber;

import com.gardevik.field365.common.evententity.LoginEvent;
import com.gardevik.field365.common.service.oss.AppOssService;

import org.simple.eventbus.Subscriber;

public class OssInitSubscriber {

    @Subscriber
    public void excute(LoginEvent loginEvent) {
        // 登录后初始化一个OSS
        AppOssService.init2();
    }
}
