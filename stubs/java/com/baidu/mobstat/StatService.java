// Stand-in for Baidu mobile statistics (an analytics service, not rebuilt): keeps the settings the
// app makes and sends nothing anywhere.
package com.baidu.mobstat;

import android.content.Context;

public class StatService {
    private static String appKey;
    private static String appChannel;
    private static int on;
    private static int logSenderDelayed;
    private static SendStrategyEnum sendStrategy;
    private static boolean debugOn;

    public static void setAppKey(String key) {
        appKey = key;
    }

    public static void setAppChannel(Context context, String channel, boolean saveChannel) {
        appChannel = channel;
    }

    public static void setOn(Context context, int flags) {
        on = flags;
    }

    public static void setLogSenderDelayed(int seconds) {
        logSenderDelayed = seconds;
    }

    public static void setSendLogStrategy(Context context, SendStrategyEnum strategy, int interval) {
        sendStrategy = strategy;
    }

    public static void setDebugOn(boolean debug) {
        debugOn = debug;
    }
}
