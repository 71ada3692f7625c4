/*
 * Clears the CANCELSOS preference and then returns the SOS to its idle state. If MainActivity's
 * static instance holds an AlertFragment under its class-name tag, that fragment's cancelSos does
 * the reset. Otherwise the preferences and home-screen widget are reset here.
 */
package com.dratetix.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.dratetix.SosApplication;
import com.dratetix.common.Const;
import com.dratetix.common.Utils;
import com.dratetix.fragments.AlertFragment;
import com.dratetix.util.Logger;
import com.dratetix.views.MainActivity;

/**
 * Runs when the alarm scheduled by DisableListner fires. It sets CANCELSOS back to false and ends
 * the SOS, through the help screen when one is live.
 */
public class AlarmReceiver extends BroadcastReceiver {
	private SosApplication sosApplication;

	@Override
	public void onReceive(Context context, Intent intent) {

		Logger.logError(AlarmReceiver.class.getSimpleName(), "Call");
		// The cast requires the app's Application class to be SosApplication; the field is
		// reassigned on every broadcast.
		sosApplication = (SosApplication) context.getApplicationContext();
		SharedPreferences.Editor editor = sosApplication.getSharedPreferences()
				.edit();
		editor.putBoolean("CANCELSOS", false);
		// commit writes synchronously, so the false flag is stored before either branch below
		// runs.
		editor.commit();
		// topMost is null when the activity has no live instance or no fragment carries the tag,
		// and that sends control to the else branch.
		AlertFragment topMost = MainActivity.instance == null ? null
				: (AlertFragment) MainActivity.instance.getFragmentManager().findFragmentByTag(AlertFragment.class.getSimpleName());
		if (topMost != null) {
			topMost.cancelSos();
			Log.e(CancelSosReceiver.class.getSimpleName(), "CANCElSOS");
		} else {
			// Both state flags go false and are committed in a second write before the widget is
			// switched to the blue button.
			editor.putBoolean(Const.PREF_ISGREENSTATE, false);
			editor.putBoolean(Const.PREF_ISPINKSTATE, false);
			editor.commit();
			Utils.updateAppWidgetStatus(context, Const.BLUE_BUTTON);
		}

	}

}
