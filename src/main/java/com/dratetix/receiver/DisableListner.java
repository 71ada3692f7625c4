/*
 * Starts an SOS countdown when its broadcast arrives. It marks CANCELSOS true, saves a fresh alarm
 * id and resets the timer preference. It then schedules AlarmReceiver to fire longDelayMs later,
 * which sets CANCELSOS back to false. The visible AlertFragment's activeSos runs if one exists;
 * otherwise the green state is stored and shown on the widget.
 */
package com.dratetix.receiver;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import com.dratetix.SosApplication;
import com.dratetix.common.Const;
import com.dratetix.common.Utils;
import com.dratetix.fragments.AlertFragment;
import com.dratetix.util.AppConstants;
import com.dratetix.util.Logger;
import com.dratetix.views.MainActivity;

import java.util.Calendar;

public class DisableListner extends BroadcastReceiver {

	private SosApplication sosApplication;
	private AlarmManager alarmManager;
	private int requestCode;
	private PendingIntent pendingIntent;

	@Override
	public void onReceive(Context context, Intent arg1) {
		sosApplication = (SosApplication) context.getApplicationContext();
		alarmManager = (AlarmManager) context
				.getSystemService(android.content.Context.ALARM_SERVICE);
		Logger.logError(DisableListner.class.getSimpleName(), "Disable");
		// The cast keeps only the low 32 bits of the time, so the value can be negative. The same
		// number is stored as PREF_ALARMID and used as the PendingIntent request code.
		requestCode = (int) System.currentTimeMillis();
		SharedPreferences.Editor editor = sosApplication.getSharedPreferences()
				.edit();
		editor.putBoolean("CANCELSOS", true);
		editor.putBoolean(AppConstants.isAlarmDisableKey, false);
		editor.putInt(Const.PREF_ALARMID, requestCode);
		// The timer preference is reset to 0 in the same commit as the flags above.
		editor.putLong(AppConstants.timerKey, 0);
		editor.commit();
		Calendar cal = Calendar.getInstance();
		// With longDelayMs at 120000, the alarm time is two minutes from now.
		cal.add(Calendar.MILLISECOND, AppConstants.longDelayMs);

		Intent alarmIntent = new Intent(context, AlarmReceiver.class);

		// FLAG_UPDATE_CURRENT replaces extras on a matching PendingIntent. Because request codes
		// differ on each call, each broadcast normally gets its own alarm.
		pendingIntent = PendingIntent.getBroadcast(context,
				requestCode, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		// From API 19, plain set may be batched and delayed, so setExact is used to hold the
		// two-minute delay.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			alarmManager.setExact(AlarmManager.RTC_WAKEUP,
					cal.getTimeInMillis(), pendingIntent);
		} else {
			alarmManager.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(),
					pendingIntent);
		}

		AlertFragment topMost = MainActivity.instance == null ? null
				: (AlertFragment) MainActivity.instance.getFragmentManager().findFragmentByTag(AlertFragment.class.getSimpleName());
		if (topMost != null) {

			topMost.activeSos();

		} else {
			// Without the fragment, green is stored as on and pink as off, then the widget shows
			// the green button.
			editor.putBoolean(Const.PREF_ISGREENSTATE, true);
			editor.putBoolean(Const.PREF_ISPINKSTATE, false);
			editor.commit();
			Utils.updateAppWidgetStatus(context, Const.GREEN_BUTTON);
		}

	}

}
