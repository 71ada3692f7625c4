/*
 * Handles the SOS home-screen widget: a click either starts an SOS (pink button, alarms, call) or
 * cancels one (blue button), and a separate update broadcast repaints every widget in a given
 * colour. On API 18 and later a click first connects a Wearable GoogleApiClient, and the actual
 * work runs in onConnected, so a watch can be messaged; older devices skip the connection and run
 * it directly. Whether a click starts or cancels is chosen from the PREF_ISGREENSTATE preference.
 * Alarm request codes are saved in shared preferences so that stopSOSService can rebuild the same
 * PendingIntents and cancel them.
 */
package com.dratetix.receiver;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.widget.RemoteViews;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.Wearable;
import com.dratetix.R;
import com.dratetix.SosApplication;
import com.dratetix.common.Const;
import com.dratetix.common.Utils;
import com.dratetix.common.WriteLog;
import com.dratetix.retrofit.RestClient;
import com.dratetix.retrofit.RestError;
import com.dratetix.retrofit.RetrofitCallback;
import com.dratetix.widget.SOSWidget;

import java.util.Calendar;

import org.json.JSONObject;

import retrofit.client.Response;

public class WidgetBroadcast extends BroadcastReceiver implements
		GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

	private GoogleApiClient mGoogleApiClient;
	/**
	 * The intent and context are kept in fields because onConnected, which runs later, has no
	 * parameters carrying them.
	 */
	private Intent broadcast_intent;
	private AlarmManager ALARM_DISABLE,ALARM_HELP;
	private Context mcontext;
	private PendingIntent sender,sender_Disable;
	private int _id,_idhelp,_idDisable;
	private AlarmManager ALARM;
	private PendingIntent sender_help;
	@Override
	public void onReceive(Context context, Intent intent) {
		mGoogleApiClient = new GoogleApiClient.Builder(context)
				.addApiIfAvailable(Wearable.API).addConnectionCallbacks(this)
				.addOnConnectionFailedListener(this).build();
		broadcast_intent = intent;
		mcontext=context;
		// Actions are compared case-insensitively; any other action is ignored.
		if (intent.getAction().equalsIgnoreCase("WIDGET_SOS_BUTTON_CLICK")) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
				mGoogleApiClient.connect();
			} else {
				updateSOSButtonBackground(broadcast_intent, mcontext);
			}
		} else if (intent.getAction().equalsIgnoreCase("WIDGET_BUTTON_UPDATE")) {
			if (intent.hasExtra("WIDGET_IDS_KEY")) {
				int[] ids = intent.getExtras().getIntArray(
						"WIDGET_IDS_KEY");
				// A missing status extra falls back to BLUE_BUTTON, so an update without it paints
				// the widgets blue.
				int buttonState = intent.getExtras().getInt(
						"WIDGET_BUTTON_STATUS_KEY",
						Const.BLUE_BUTTON);
				WriteLog.E(SOSWidget.class.getSimpleName(), "" + buttonState);
				updateAppWidgetStatus(context, buttonState, ids);
			}
		}
	}

	/**
	 * Repaints every widget id carried by the click and, for a registered user, starts or cancels
	 * the SOS depending on PREF_ISGREENSTATE. For an unregistered user the image is left as the
	 * layout default and only the click handler is reattached.
	 */
	private void updateSOSButtonBackground(Intent intent, Context context) {
		AppWidgetManager appWidgetManager = AppWidgetManager
				.getInstance(context);
		int[] allWidgetIds = intent
				.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS);
		WriteLog.E(WidgetBroadcast.class.getSimpleName(), "Size is"
				+ allWidgetIds.length);
		boolean isGreen = SosApplication.getInstance().getSharedPreferences().getBoolean("PREF_ISGREENSTATE", false);
		for (int widgetId : allWidgetIds) {
			RemoteViews remoteViews = new RemoteViews(context.getPackageName(),
					R.layout.layout_widget);
			Intent clickIntent = new Intent(context, WidgetBroadcast.class);
			clickIntent.setAction("WIDGET_SOS_BUTTON_CLICK");
			clickIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS,
					allWidgetIds);
			// Request code 0 with FLAG_UPDATE_CURRENT means all widgets share one PendingIntent
			// whose extras are replaced by the latest id array.
			PendingIntent pendingIntent = PendingIntent.getBroadcast(context,
					0, clickIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			if(SosApplication.getInstance().getSharedPreferences().getBoolean("PREF_ISREGISTER", false)){
				if(isGreen){
					remoteViews.setImageViewResource(R.id.layout_widget_imgalert,
							R.drawable.helpme_blue);
					remoteViews.setBoolean(R.id.layout_widget_imgalert,"setEnabled" ,true);
					WriteLog.E(WidgetBroadcast.class.getSimpleName(), "blue Button");
					// Both start and cancel run inside the per-widget loop; comparing with the
					// first id makes them run once per click rather than once per widget, e.g.
					// three widgets still cancel only once.
					if(widgetId==allWidgetIds[0]) stopSOSService(context);
				}else{
					remoteViews.setImageViewResource(R.id.layout_widget_imgalert,
							R.drawable.helpme_pink);
					remoteViews.setBoolean(R.id.layout_widget_imgalert,"setEnabled" ,false);
					// The SOS start time is written for each widget in the loop, so it ends up
					// holding the time of the last iteration.
					SharedPreferences.Editor editor = SosApplication.getInstance().getSharedPreferences().edit();
					editor.putLong("PREF_ALARMDISABLETIME", System.currentTimeMillis());
					WriteLog.E("DISABLE_STRAT_TIME", System.currentTimeMillis()+"");
					WriteLog.E(WidgetBroadcast.class.getSimpleName(), "Pink Button");
					editor.commit();
					if(widgetId==allWidgetIds[0]) disableSOS(context);
				}
			}
			remoteViews.setOnClickPendingIntent(R.id.layout_widget_imgalert,
					pendingIntent);
			appWidgetManager.updateAppWidget(widgetId, remoteViews);
		}
	}

	@Override
	public void onConnected(Bundle arg0) {
		// The Wearable API may or may not be connected here; disableSOS and stopSOSService check
		// hasConnectedApi and fall back to phone-only behaviour.
		updateSOSButtonBackground(broadcast_intent, mcontext);
		mGoogleApiClient.disconnect();
	}

	@Override
	public void onConnectionSuspended(int arg0) {
		Log.e(WidgetBroadcast.class.getSimpleName(), "Suspend");
	}

	@Override
	public void onConnectionFailed(ConnectionResult arg0) {
		Log.e(WidgetBroadcast.class.getSimpleName(), "failF");
	}

	/**
	 * Paints each given widget blue (enabled), pink (disabled) or green (enabled); any other
	 * status leaves the layout's default image. A null or empty id array does nothing.
	 */
	private void updateAppWidgetStatus(Context context, int buttonStatus,
			int[] appWidgetIds) {

		WriteLog.E("WIDGET", "updateAppWidgetStatus");

		AppWidgetManager appWidgetManager = AppWidgetManager
				.getInstance(context);
		if (appWidgetIds != null && appWidgetIds.length > 0) {

			for (int widgetId : appWidgetIds) {

				RemoteViews remoteViews = new RemoteViews(
						context.getPackageName(), R.layout.layout_widget);

				if (buttonStatus == Const.BLUE_BUTTON) {
					remoteViews.setImageViewResource(
							R.id.layout_widget_imgalert,
							R.drawable.helpme_blue);
					remoteViews.setBoolean(R.id.layout_widget_imgalert,"setEnabled" ,true);
				} else if (buttonStatus == Const.PINK_BUTTON) {
					remoteViews.setImageViewResource(
							R.id.layout_widget_imgalert,
							R.drawable.helpme_pink);
					remoteViews.setBoolean(R.id.layout_widget_imgalert,"setEnabled" ,false);
				} else if (buttonStatus == Const.GREEN_BUTTON) {
					remoteViews.setImageViewResource(
							R.id.layout_widget_imgalert,
							R.drawable.helpme_green);
					remoteViews.setBoolean(R.id.layout_widget_imgalert,"setEnabled" ,true);
				}

				Intent clickIntent = new Intent(context, WidgetBroadcast.class);
				clickIntent.setAction("WIDGET_SOS_BUTTON_CLICK");
				// The click intent carries all SOSWidget ids from the manager, not just the ones
				// being updated, so a later click repaints every instance.
				int[] ids = appWidgetManager.getAppWidgetIds(new ComponentName(context,
						SOSWidget.class));
				clickIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
				PendingIntent pendingIntent = PendingIntent.getBroadcast(
						context, 0, clickIntent,
						PendingIntent.FLAG_UPDATE_CURRENT);

				remoteViews.setOnClickPendingIntent(R.id.layout_widget_imgalert,
						pendingIntent);

				appWidgetManager.updateAppWidget(widgetId, remoteViews);
			}
		}
	}
	/**
	 * Tells the server the SOS is cancelled, falling back to an SMS to the predefined contact. The
	 * SMS is sent when offline, when the request fails (only if a contact is set), or when the
	 * response's settings.success is false.
	 */
	private void cancelSoS(final Context context) {
		if (Utils.isInternetAvail(context)) {
		RestClient
				.getInstance()
				.getApiService()
				.cancel(SosApplication.getInstance().getSharedPreferences()
								.getString("PREF_ACCOUNT_ID", ""),
						SosApplication.getInstance().getSharedPreferences()
								.getString("PREF_GCM_REG_ID", ""),
						SosApplication.getInstance().getAndroid_id(),
						SosApplication.getInstance().getSharedPreferences()
								.getString("PREF_CONTACTWITHCOUNTRYCODE", ""),
						new RetrofitCallback<Response>() {
							@Override
							public void failure(RestError restError) {
								if (!TextUtils.isEmpty(SosApplication
										.getInstance()
										.getPredefine_contact())) {
									Utils.sendSMS(
											SosApplication.getInstance()
													.getPredefine_contact(),
											context.getString(R.string.alert_offline_cancel),
											context);
								}

							}

							@Override
							public void success(Response arg0,
									RestError restError) {
								String res = Utils.getStringFromResponse(arg0);

								// A parse error or a missing settings or success key is printed
								// and swallowed, so no SMS is sent in that case.
								try {
									JSONObject jsonObject = new JSONObject(res);
									JSONObject setting = jsonObject.getJSONObject("settings");
									boolean success = setting.getBoolean("success");
									if (!success) {
										Utils.sendSMS(
												SosApplication.getInstance()
														.getPredefine_contact(),
														context.getString(R.string.alert_offline_cancel),
												context);
									}
								} catch (Exception e) {
									e.printStackTrace();
								}

							}
						});
		}else{
			if (!TextUtils.isEmpty(SosApplication.getInstance().getPredefine_contact())) {
				Utils.sendSMS(SosApplication.getInstance().getPredefine_contact(),
						context.getString(R.string.alert_offline_cancel), context);
			}
		}
	}
	/**
	 * Starts an SOS: notifies the user, messages a connected watch, schedules the DisableListner
	 * alarm, schedules HelpReceiver right away when no watch is connected, and places a call.
	 */
	private void disableSOS(Context context) {
		Utils.sendAlertnotification(context, context.getString(R.string.aler_sendsos));
		ALARM_DISABLE = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		ALARM_HELP = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		if(mGoogleApiClient.hasConnectedApi(Wearable.API)){
			Utils.sendMessageforHelp(Const.PINK_BUTTON, 3, mGoogleApiClient);
		}
		// A stored id of 0 means none has been saved yet, so a new one is taken from the low 32
		// bits of the current time. An existing id is reused so the alarm replaces, rather than
		// duplicates, an earlier one.
		if(SosApplication.getInstance().getSharedPreferences().getInt("PREF_ALARMDISABLEID", 0)==0){
			_idDisable = (int) System.currentTimeMillis();
		}else{
			_idDisable = SosApplication.getInstance().getSharedPreferences().getInt("PREF_ALARMDISABLEID", 0);
		}

		 _idhelp =(int)( System.currentTimeMillis())+2;
		 SharedPreferences.Editor editor_handmate = SosApplication.getInstance().getSharedPreferences().edit();
		 // The id is persisted because stopSOSService needs the same request code and target class
		 // to match and cancel this PendingIntent.
		 editor_handmate.putInt("PREF_ALARMDISABLEID", _idDisable);
		 editor_handmate.putBoolean("PREF_ISPINKSTATE", true);
		 editor_handmate.commit();
		 Calendar calendar = Calendar.getInstance();
		 // The DisableListner alarm fires Const.DISABLESOS_TIMER milliseconds from now.
		 calendar.add(Calendar.MILLISECOND, Const.DISABLESOS_TIMER);
		 Intent intent = new Intent(mcontext, DisableListner.class);
		 sender_Disable = PendingIntent.getBroadcast(mcontext, _idDisable, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		// From KitKat on, set() may be deferred and batched by the system, so setExact is used to
		// keep the timer precise.
		if(android.os.Build.VERSION.SDK_INT>=android.os.Build.VERSION_CODES.KITKAT){
		    ALARM_DISABLE.setExact(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), sender_Disable);
		}else{
			ALARM_DISABLE.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), sender_Disable);
		}
		// Without a connected watch, which is always the case below API 18 because no connection
		// was attempted, the help broadcast is triggered on the phone itself.
		if(!mGoogleApiClient.hasConnectedApi(Wearable.API)){
			SharedPreferences.Editor sprefsEditor = SosApplication.getInstance().getSharedPreferences().edit();
			sprefsEditor.putBoolean("PREF_ISPINKSTATE", true);
			if(SosApplication.getInstance().getSharedPreferences().getInt("PREF_ALARMHELPID", 0)==0){
				_idhelp =(int)( System.currentTimeMillis())+2;
			}else{
				_idhelp =SosApplication.getInstance().getSharedPreferences().getInt("PREF_ALARMHELPID", 0);
			}
			sprefsEditor.putInt("PREF_ALARMHELPID",_idhelp );
			Intent intenthelp =new Intent(mcontext, HelpReceiver.class);
			sender_help = PendingIntent.getBroadcast(mcontext, _idhelp, intenthelp, PendingIntent.FLAG_UPDATE_CURRENT);
			// Cancelling first clears any pending help alarm with the same id before it is
			// rescheduled to fire immediately at the current time.
			ALARM_HELP.cancel(sender_help);
			if(android.os.Build.VERSION.SDK_INT>=android.os.Build.VERSION_CODES.KITKAT){
				 ALARM_HELP.setExact(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() , sender_help);
			}else{
			  ALARM_HELP.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() , sender_help);
			}
			sprefsEditor.commit();
		}
		// The call is placed whether or not a watch is connected.
		Utils.makeCall(SosApplication.getInstance(), context);
	}

	/**
	 * Cancels an SOS by rebuilding the mobile, help and disable PendingIntents from their stored
	 * ids and cancelling each. It then either messages the watch or, without one, runs cancelSoS,
	 * and clears PREF_ISGREENSTATE so the next click takes the start path.
	 */
	private void stopSOSService(Context context) {
		Utils.sendAlertnotification(context, context.getString(R.string.alert_sos_cancel));
		 ALARM =(AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		 ALARM_HELP = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		 // If no id was stored, 0 is used, and the cancel only matches an alarm that was
		 // registered with request code 0.
		 _id = SosApplication.getInstance().getSharedPreferences().getInt("ALARMID_MOBILE", 0);
		 Intent intent =new Intent(mcontext, AlarmReceiver.class);
		  sender = PendingIntent.getBroadcast(mcontext, _id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		 _idhelp = SosApplication.getInstance().getSharedPreferences().getInt("PREF_ALARMHELPID", 0);
		 Intent intenthelp =new Intent(mcontext, HelpReceiver.class);
		 sender_help = PendingIntent.getBroadcast(mcontext, _idhelp, intenthelp, PendingIntent.FLAG_UPDATE_CURRENT);
		 _idDisable = SosApplication.getInstance().getSharedPreferences().getInt("PREF_ALARMDISABLEID", 0);
		 sender_Disable = PendingIntent.getBroadcast(mcontext, _idDisable, new Intent(mcontext, DisableListner.class), PendingIntent.FLAG_UPDATE_CURRENT);
		 ALARM.cancel(sender);
		 ALARM_HELP.cancel(sender_help);
		 // Any AlarmManager instance can cancel the disable alarm, because cancellation matches on
		 // the PendingIntent, not on the manager object.
		 ALARM.cancel(sender_Disable);
		 if(mGoogleApiClient.hasConnectedApi(Wearable.API)){
			 Utils.sendMessageforCANCEL(Const.BLUE_BUTTON, 2,true, mGoogleApiClient);
		 }
		 SharedPreferences.Editor sprefsEditor = SosApplication.getInstance().getSharedPreferences().edit();
		 sprefsEditor.putBoolean("PREF_ISGREENSTATE", false);
		 sprefsEditor.commit();
		 if(!mGoogleApiClient.hasConnectedApi(Wearable.API)){
			cancelSoS(mcontext);
		 }
	}
}
/**
 * Widget button click functionality
 */
