/*
 * Ends an active SOS on broadcast by storing CANCELSOS as false. It then hands off to the
 * AlertFragment found through MainActivity's static instance, or resets the state flags and widget
 * itself when no such fragment exists. The steps match AlarmReceiver except for the log call.
 */
package com.dratetix.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.dratetix.SosApplication;
import com.dratetix.common.Const;
import com.dratetix.common.Utils;
import com.dratetix.fragments.AlertFragment;
import com.dratetix.util.Logger;
import com.dratetix.views.MainActivity;

public class CancelSosReceiver extends BroadcastReceiver {
	private SosApplication sosApplication;

	@Override
	public void onReceive(Context context, Intent intent) {
		sosApplication = (SosApplication) context.getApplicationContext();
		SharedPreferences.Editor editor = sosApplication.getSharedPreferences()
				.edit();
		editor.putBoolean("CANCELSOS", false);
		// The synchronous commit stores the flag before the fragment lookup below.
		editor.commit();

		// The fragment is found by its class-name tag; a missing activity instance also yields
		// null.
		AlertFragment topMost = MainActivity.instance == null ? null
				: (AlertFragment) MainActivity.instance.getFragmentManager().findFragmentByTag(AlertFragment.class.getSimpleName());
		if (topMost != null) {
			topMost.cancelSos();
			Logger.logError(CancelSosReceiver.class.getSimpleName(), "CANCElSOS");
		} else {
			// With no fragment to run cancelSos, the green and pink flags are cleared and the
			// widget shows blue.
			editor.putBoolean(Const.PREF_ISGREENSTATE, false);
			editor.putBoolean(Const.PREF_ISPINKSTATE, false);
			editor.commit();
			Utils.updateAppWidgetStatus(context, Const.BLUE_BUTTON);
		}

	}

}
