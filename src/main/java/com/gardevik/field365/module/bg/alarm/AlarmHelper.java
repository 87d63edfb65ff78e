/*
 * Schedules and cancels reminder alarms that broadcast to MyReceiver. On init it rebuilds alarms
 * for stored reminders whose time is still ahead. Each record maps to one PendingIntent keyed by
 * the hash of its strId, so scheduling again for the same record replaces the earlier alarm, and
 * cancelAlarm removes it.
 */
package com.gardevik.field365.module.bg.alarm;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.gardevik.field365.base.MyApplication;
import com.gardevik.field365.common.tools.DbHelper;
import com.gardevik.field365.module.bg.data.BGReminder;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.util.LogUtils;

import java.util.List;

/**
 * 变更记录的提醒
 * 每条记录一个闹钟(请求码取自记录的strId)，重设时替换原来的闹钟
 */
public class AlarmHelper {
    public static final String EXTRA_REMINDER_ID = "extra_reminderid";
    public static final String EXTRA_BGITEMSTRID = "extra_bgitemstrid";

    /**
     * 启动时重新设置已保存的提醒
     */
    public static void init() {
        try {
            // Past reminders are skipped. reminderTime is compared in epoch milliseconds, the same
            // unit handed to AlarmManager.
            List<BGReminder> list = DbHelper.getUtils().findAll(Selector.from(BGReminder.class)
                    .where("reminderTime", ">", System.currentTimeMillis()));
            if (list != null) {
                for (BGReminder reminder : list) {
                    startAlarm(reminder.reminderTime, reminder.id, reminder.bgItemStrId);
                }
            }
        } catch (DbException e) {
            LogUtils.e(e.getMessage());
        }
    }

    /**
     * 在指定时间通知MyReceiver
     */
    public static void startAlarm(long time, long reminderId, String bgItemStrId) {
        Context context = MyApplication.getInstance();
        Intent intent = new Intent(context, MyReceiver.class);
        intent.putExtra(EXTRA_REMINDER_ID, reminderId);
        intent.putExtra(EXTRA_BGITEMSTRID, bgItemStrId);
        // RTC_WAKEUP wakes the device at this wall-clock time. On newer Android versions, set may
        // deliver somewhat late.
        getAlarmManager().set(AlarmManager.RTC_WAKEUP, time, pendingIntent(intent, bgItemStrId));
    }

    /**
     * 取消记录的闹钟
     */
    public static void cancelAlarm(String bgItemStrId) {
        Intent intent = new Intent(MyApplication.getInstance(), MyReceiver.class);
        // No extras are needed, since PendingIntent matching ignores extras and uses the request
        // code and target component.
        getAlarmManager().cancel(pendingIntent(intent, bgItemStrId));
    }

    private static PendingIntent pendingIntent(Intent intent, String bgItemStrId) {
        // The request code comes from strId.hashCode, so records with equal hashes share one
        // alarm. FLAG_UPDATE_CURRENT puts the new extras into an existing match.
        return PendingIntent.getBroadcast(MyApplication.getInstance(), bgItemStrId.hashCode(), intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private static AlarmManager getAlarmManager() {
        return (AlarmManager) MyApplication.getInstance().getSystemService(Context.ALARM_SERVICE);
    }
}
