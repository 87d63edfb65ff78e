package com.gardevik.field365.common.evententity;

/**
 * @ClassName: RefreshEvent
 * @Description: 标记刷新的事件局部更新
 */
public class RefreshEvent {
    //本地bg
    public static final String BG_TAG="BG";
}
