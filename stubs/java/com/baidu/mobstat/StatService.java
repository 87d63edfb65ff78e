// Stand-in for Baidu mobile statistics (an analytics service, not rebuilt): accepts the app's
// settings and sends nothing anywhere.
package com.baidu.mobstat;

import android.content.Context;

public class StatService {

    public static void setAppKey(String key) {
    }

    public static void setAppChannel(Context context, String channel, boolean saveChannel) {
    }

    public static void setOn(Context context, int flags) {
    }

    public static void setLogSenderDelayed(int seconds) {
    }

    public static void setSendLogStrategy(Context context, SendStrategyEnum strategy, int interval) {
    }

    public static void setDebugOn(boolean debug) {
    }
}
