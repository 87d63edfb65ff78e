/*
 * Exercises the reminder action of the change-records bar with Robolectric's alarm and
 * notification shadows. The remind helper checks the record and opens the date-time dialog, then
 * either sets a time and confirms or clears the reminder with the neutral button. The single test
 * follows a reminder through its whole life. A past time is refused, while a time two days ahead
 * schedules exactly one alarm at that instant and shows the row's alarm icon. Cancelling the alarm
 * and running AlarmHelper.init again restores it, firing it posts a notification naming the
 * record, and clearing it removes both the alarm and the icon.
 */
package com.gardevik.field365.bg;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TimePicker;

import com.gardevik.field365.Host;
import com.gardevik.field365.module.mainpage.activity.MainFragmentActivity;
import com.gardevik.field365.R;
import com.gardevik.field365.module.bg.alarm.AlarmHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Calendar;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BgReminderTest {
    private static final String NAME = "三层楼板开洞变更";

    @Before
    public void setUp() {
        StubServer.start().reset();
    }

    /** Checks the record, asks for a reminder and answers the picker with this time (null: clear). */
    private static AlertDialog remind(Host host, MainFragmentActivity p, Calendar at) {
        BgSteps.check(p, NAME);
        BgSteps.bar(p, R.id.file_frag_bar_btn_reminder_layout);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        if (at == null) {
            d.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        } else {
            ((DatePicker) d.findViewById(R.id.common_datetime_dialog_date)).updateDate(
                    at.get(Calendar.YEAR), at.get(Calendar.MONTH), at.get(Calendar.DAY_OF_MONTH));
            TimePicker time = d.findViewById(R.id.common_datetime_dialog_time);
            time.setHour(at.get(Calendar.HOUR_OF_DAY));
            time.setMinute(at.get(Calendar.MINUTE));
            d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
        // Lets the dialog's click handling and any posted work run before the caller inspects the
        // alarms, toasts or icon.
        host.idle(100);
        return d;
    }

    private static int alarmIcon(MainFragmentActivity p) {
        return BgSteps.row(p, NAME).findViewById(R.id.log_frag_list_item_alarm_iv).getVisibility();
    }

    @Test
    public void reminderIsSetFiresSurvivesARestartAndIsCleared() {
        Host host = new Host();
        BgSteps.signIn(host, "13800000000", "123456");
        MainFragmentActivity p = BgSteps.openPage(host);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) p.getSystemService(Context.ALARM_SERVICE));

        // One day back is earlier than now at any time of day, so the dialog must refuse it and
        // schedule nothing.
        Calendar past = Calendar.getInstance();
        past.add(Calendar.DAY_OF_MONTH, -1);
        remind(host, p, past);
        BgSteps.waitForToast(host, "提醒时间不能小于当前时间");
        assertTrue(alarms.getScheduledAlarms().isEmpty());

        Calendar at = Calendar.getInstance();
        at.add(Calendar.DAY_OF_MONTH, 2);
        // Seconds and milliseconds are zeroed because the pickers carry only hour and minute, so
        // the expected trigger time is exactly at.getTimeInMillis().
        at.set(Calendar.HOUR_OF_DAY, 9);
        at.set(Calendar.MINUTE, 30);
        at.set(Calendar.SECOND, 0);
        at.set(Calendar.MILLISECOND, 0);
        remind(host, p, at);
        assertEquals(View.VISIBLE, alarmIcon(p));
        assertEquals(1, alarms.getScheduledAlarms().size());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getScheduledAlarms().get(0);
        assertEquals(at.getTimeInMillis(), alarm.triggerAtTime);

        // 重启：已保存的提醒重新设置
        ((AlarmManager) p.getSystemService(Context.ALARM_SERVICE)).cancel(alarm.operation);
        AlarmHelper.init();
        assertEquals(at.getTimeInMillis(), alarms.getScheduledAlarms().get(0).triggerAtTime);

        // 到时间：通知用户
        alarms.fireAlarm(alarms.getScheduledAlarms().get(0));
        host.idle(100);
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        assertEquals(NAME, n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // 清除：选择框带着已设的时间打开，清除后不再提醒
        AlertDialog d = remind(host, p, null);
        // The dialog opened with the saved time: its date picker shows the reminder's day even
        // though the clear button was pressed.
        assertEquals(at.get(Calendar.DAY_OF_MONTH),
                ((DatePicker) d.findViewById(R.id.common_datetime_dialog_date)).getDayOfMonth());
        assertEquals(View.GONE, alarmIcon(p));
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }
}
