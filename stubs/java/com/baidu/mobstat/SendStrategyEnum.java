// Stand-in for Baidu mobile statistics (an analytics service, not rebuilt): the send strategies the app names.
package com.baidu.mobstat;

public enum SendStrategyEnum {
    APP_START
}
