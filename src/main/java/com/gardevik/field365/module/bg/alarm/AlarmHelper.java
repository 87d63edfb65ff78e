package com.gardevik.field365.module.bg.alarm;

/**
 * 变更记录的提醒
 */
public class AlarmHelper {

    /**
     * 启动时重新设置已保存的提醒
     */
    public static void init() {
    }
}
