/*
 * Shows a dialog with a date picker and a 24-hour time picker, preset from a text time in FORMAT
 * or from the current time, and reports the choice to a CallBack. The set button hands back a new
 * Calendar with seconds and milliseconds zeroed. The clear button calls clearResult, and cancel
 * only closes the dialog without calling back.
 */
package com.gardevik.field365.common.tools;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TimePicker;

import com.gardevik.field365.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * 日期时间选择对话框：初始时间为"yyyy年MM月dd日 HH:mm"，为空时取当前时间
 */
public class DateTimePickDialogUtil {
	public static final String FORMAT = "yyyy年MM月dd日 HH:mm";

	public interface CallBack {
		/** 设置：选中的日期时间 **/
		void setResult(Calendar calendar);

		/** 清除 **/
		void clearResult();
	}

	private Activity activity;
	private String initDateTime;

	public DateTimePickDialogUtil(Activity activity, String initDateTime) {
		this.activity = activity;
		this.initDateTime = initDateTime;
	}

	@SuppressLint("InflateParams")
	public AlertDialog dateTimePicKDialog(final CallBack cbk) {
		Calendar calendar = Calendar.getInstance();
		if (initDateTime != null && !"".equals(initDateTime)) {
			try {
				// SimpleDateFormat.parse reads from the start of the text and may ignore trailing
				// characters. A ParseException leaves the calendar at the current time.
				calendar.setTime(new SimpleDateFormat(FORMAT).parse(initDateTime));
			} catch (ParseException e) {
				// 格式不对时取当前时间
			}
		}
		View layout = activity.getLayoutInflater().inflate(R.layout.common_datetime_dialog, null);
		final DatePicker datePicker = (DatePicker) layout.findViewById(R.id.common_datetime_dialog_date);
		final TimePicker timePicker = (TimePicker) layout.findViewById(R.id.common_datetime_dialog_time);
		// Calendar months are zero-based and DatePicker uses the same numbering, so the month
		// passes through unchanged.
		datePicker.init(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
				calendar.get(Calendar.DAY_OF_MONTH), null);
		timePicker.setIs24HourView(true);
		// TimePicker.setHour and setMinute need API 23 or later.
		timePicker.setHour(calendar.get(Calendar.HOUR_OF_DAY));
		timePicker.setMinute(calendar.get(Calendar.MINUTE));

		AlertDialog ad = new AlertDialog.Builder(activity).setTitle("设置提醒时间").setView(layout)
				.setPositiveButton("设置", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						Calendar result = Calendar.getInstance();
						// The second is set to zero here and the millisecond on the next line, so
						// two picks of the same minute give equal Calendars.
						result.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth(),
								timePicker.getHour(), timePicker.getMinute(), 0);
						result.set(Calendar.MILLISECOND, 0);
						cbk.setResult(result);
					}
				}).setNeutralButton("清除", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						cbk.clearResult();
					}
				}).setNegativeButton("取消", null).create();
		// Returned already showing, so callers only keep it if they want to dismiss it themselves.
		ad.show();
		return ad;
	}
}
