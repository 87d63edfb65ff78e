/*
 * Runs app-wide startup in a fixed order: it stores the application object first, then initializes
 * configuration, logging, usage statistics, alarms, the OSS service and subscribers. The
 * application object must be set before baiduInit and AppOssService.init, because both are handed
 * mApplication.
 */
package com.gardevik.field365.common.context;

import android.app.Application;

import com.baidu.mobstat.SendStrategyEnum;
import com.baidu.mobstat.StatService;
import com.gardevik.field365.base.MyApplication;
import com.gardevik.field365.common.log.AppLog;
import com.gardevik.field365.common.service.oss.AppOssService;
import com.gardevik.field365.common.subscriber.SubscriberManager;
import com.gardevik.field365.config.AppConfig;
import com.gardevik.field365.module.bg.alarm.AlarmHelper;

/**
 * 上下文环境管理类
 *
 */
public class ContextManager {

    /**
     * 应用程序对象
     */
    private static Application mApplication;

    /**
     * 初始化
     */
    public static void init() {

        // Assigned before anything else, because several later init steps read this field.
        mApplication = MyApplication.getInstance();
        AppConfig.init();
        AppLog.init();
        baiduInit();
        AlarmHelper.init();
        AppOssService.init(mApplication);
        SubscriberManager.init();
    }

    private static void baiduInit() {
        // StatService is configured with a key, a channel and an enable mode, all against the
        // application object.
        StatService.setAppKey("YOUR_BAIDU_APP_KEY");
        StatService.setAppChannel(mApplication, "RepleceWithYourChannel" , true);
        StatService.setOn(mApplication , 1);
        StatService.setLogSenderDelayed(0);
        // Logs are sent at app start, and the zero delay above means the first send is not
        // postponed.
        StatService.setSendLogStrategy(mApplication, SendStrategyEnum.APP_START, 0);
        StatService.setDebugOn(true);
    }
}
