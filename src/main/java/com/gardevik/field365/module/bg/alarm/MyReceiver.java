/*
 * Receives reminder broadcasts from AlarmHelper and posts a notification naming the change record.
 * It does nothing when the id is missing or the record is no longer in the BGService cache.
 */
package com.gardevik.field365.module.bg.alarm;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.gardevik.field365.R;
import com.gardevik.field365.module.bg.data.BGItem;
import com.gardevik.field365.module.bg.service.BGService;

/**
 * 提醒时间到：以通知告诉用户是哪条变更记录
 */
public class MyReceiver extends BroadcastReceiver {
    private static final String CHANNEL_ID = "bg_reminder";

    @Override
    public void onReceive(Context context, Intent intent) {
        String strId = intent.getStringExtra(AlarmHelper.EXTRA_BGITEMSTRID);
        if (strId == null)
            return;
        BGItem item = BGService.getBgItemFromCache(strId);
        if (item == null)
            return;
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Channels exist only from Android 8. Creating the same channel again is allowed and
            // keeps its existing settings.
            nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "变更记录提醒",
                    NotificationManager.IMPORTANCE_DEFAULT));
            builder = new Notification.Builder(context, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(context);
        }
        builder.setSmallIcon(R.drawable.bg_alarm)
                .setContentTitle("变更记录提醒")
                .setContentText(item.bgName)
                .setAutoCancel(true);
        // The notification id is the strId hash, so a later reminder for the same record replaces
        // its earlier notification.
        nm.notify(strId.hashCode(), builder.build());
    }
}
