/*
 * Starts, stops or toggles an SOS through static calls, keeping all state in the app's
 * SharedPreferences rather than in fields. A start shows a notification and sends the pink code to
 * the wearable path and widget. It then sets the pink flag and schedules a disable alarm, plus an
 * immediate help alarm when no wearable API is connected, and finally calls Utils.makeCall. The
 * alarm request codes are saved so that callForStopSOS can rebuild equal PendingIntents and cancel
 * them. A stop also reports the cancel to the server, falling back to an SMS when the server fails
 * or answers without success.
 */
package com.dratetix.common;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.TextUtils;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.Wearable;
import com.dratetix.R;
import com.dratetix.SosApplication;
import com.dratetix.receiver.AlarmReceiver;
import com.dratetix.receiver.DisableListner;
import com.dratetix.receiver.HelpReceiver;
import com.dratetix.retrofit.RestClient;
import com.dratetix.retrofit.RestError;
import com.dratetix.retrofit.RetrofitCallback;

import java.util.Calendar;

import org.json.JSONObject;

import retrofit.client.Response;

public class TriggerSOS {
    public static void callForStartSOS(GoogleApiClient mGoogleApiClient, Context mContext) {
        Utils.sendAlertnotification(mContext, mContext.getString(R.string.aler_sendsos));
        AlarmManager ALARM_DISABLE = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        AlarmManager ALARM_HELP = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        Utils.sendMessageforHelp(Const.PINK_BUTTON, 3, mGoogleApiClient);
        Utils.updateAppWidgetStatus(mContext, Const.PINK_BUTTON);
        // Casting the current time to int keeps its low 32 bits and may give a negative value. It
        // only has to be a request code that can be found again through PREF_ALARMDISABLEID.
        int _idDisable = (int) System.currentTimeMillis();
        Calendar cal = Calendar.getInstance();
        // The disable alarm is due 12000 ms (12 s) from now.
        cal.add(Calendar.MILLISECOND, Const.DISABLESOS_TIMER);
        Intent intentDisable = new Intent(mContext, DisableListner.class);
        PendingIntent sender_Disable = PendingIntent.getBroadcast(mContext, _idDisable, intentDisable, PendingIntent.FLAG_UPDATE_CURRENT);
        // From API 19, set() may be deferred, and setExact keeps the deadline.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            ALARM_DISABLE.setExact(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), sender_Disable);
        } else {
            ALARM_DISABLE.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), sender_Disable);
        }
        // The saved id lets callForStopSOS cancel this alarm, and the pink flag makes
        // callForToggleSOS ignore further triggers while it stays set. commit writes before
        // returning.
        SharedPreferences.Editor editor = SosApplication.getInstance().getSharedPreferences().edit();
        editor.putInt(Const.PREF_ALARMDISABLEID, _idDisable);
        editor.putBoolean(Const.PREF_ISPINKSTATE, true);
        editor.putLong(Const.PREF_ALARMDISABLETIME, System.currentTimeMillis());
        editor.commit();
        if (!mGoogleApiClient.hasConnectedApi(Wearable.API)) {
            SharedPreferences.Editor editor1 = SosApplication.getInstance().getSharedPreferences().edit();
            editor1.putBoolean(Const.PREF_ISPINKSTATE, true);
            // Reuses a stored help request code when it is non-zero; otherwise it takes the
            // current time plus 2. A stored 0 yields a fresh id, while a stored 57 keeps 57, so
            // the cancel below reaches an alarm set earlier under that code.
            int _idhelp = SosApplication.getInstance().getSharedPreferences().getInt(Const.PREF_ALARMHELPID, 0) == 0 ? ((int) System.currentTimeMillis()) + 2 : SosApplication.getInstance().getSharedPreferences().getInt(Const.PREF_ALARMHELPID, 0);
            editor1.putInt(Const.PREF_ALARMHELPID, _idhelp);
            Intent intentHelp = new Intent(mContext, HelpReceiver.class);
            PendingIntent sender_help = PendingIntent.getBroadcast(mContext, _idhelp, intentHelp, PendingIntent.FLAG_UPDATE_CURRENT);
            // Cancelling first clears any pending help alarm with the same code and receiver
            // before the new one is set.
            ALARM_HELP.cancel(sender_help);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                // The trigger time is now, so the help broadcast fires at once rather than after a
                // delay.
                ALARM_HELP.setExact(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), sender_help);
            } else {
                ALARM_HELP.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), sender_help);
            }
            editor1.commit();
            if (!mGoogleApiClient.hasConnectedApi(Wearable.API)) {
                Intent it = new Intent();
                it.setAction(Const.ACTION_DISABLEBUTTON);
                mContext.sendBroadcast(it);
            }
        }
        // Runs on every start, whether or not a wearable API is connected.
        Utils.makeCall(SosApplication.getInstance(), mContext);
    }

    /**
     * Where a remote trigger goes: to the open app's help screen (SOS_TRIGGER), or, with the app
     * closed, straight to the toggle.
     */
    public static void callForRemoteTrigger(GoogleApiClient mGoogleApiClient, Context mContext) {
        if (Utils.isActivityRunning(mContext)) {
            Intent intent = new Intent();
            intent.setAction("SOS_TRIGGER");
            mContext.sendBroadcast(intent);
        } else {
            callForToggleSOS(mGoogleApiClient, mContext);
        }
    }

    /**
     * What a trigger away from the help screen does: stops a live (green) SOS, or starts one
     * unless one is already counting down (pink).
     */
    public static void callForToggleSOS(GoogleApiClient mGoogleApiClient, Context mContext) {
        // Green is checked first, so with both flags set the SOS is stopped. With only pink set
        // nothing happens, and with neither set a new SOS starts.
        if (SosApplication.getInstance().getSharedPreferences().getBoolean(Const.PREF_ISGREENSTATE, false)) {
            callForStopSOS(mGoogleApiClient, mContext);
        } else if (!SosApplication.getInstance().getSharedPreferences().getBoolean(Const.PREF_ISPINKSTATE, false)) {
            callForStartSOS(mGoogleApiClient, mContext);
        }
    }

    public static void callForStopSOS(GoogleApiClient mGoogleApiClient, Context mContext) {
        AlarmManager ALARM = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        AlarmManager ALARM_HELP = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        // Nothing is done at all unless the registered flag is true in preferences.
        if (SosApplication.getInstance().getSharedPreferences().getBoolean(Const.PREF_ISREGISTER, false)) {
            Utils.sendAlertnotification(mContext, mContext.getString(R.string.alert_sos_cancel));
            // Ids default to 0 when never stored. Cancelling a rebuilt PendingIntent removes only
            // an alarm set with the same request code and receiver class.
            int _id = SosApplication.getInstance().getSharedPreferences().getInt(Const.PREF_ALARMID, 0);
            Intent intent = new Intent(mContext, AlarmReceiver.class);
            PendingIntent sender = PendingIntent.getBroadcast(mContext, _id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            int _idhelp = SosApplication.getInstance().getSharedPreferences().getInt(Const.PREF_ALARMHELPID, 0);
            Intent intentHelp = new Intent(mContext, HelpReceiver.class);
            PendingIntent sender_help = PendingIntent.getBroadcast(mContext, _idhelp, intentHelp, PendingIntent.FLAG_UPDATE_CURRENT);
            int _idDisable = SosApplication.getInstance().getSharedPreferences().getInt(Const.PREF_ALARMDISABLEID, 0);
            PendingIntent sender_Disable = PendingIntent.getBroadcast(mContext, _idDisable, new Intent(mContext, DisableListner.class), PendingIntent.FLAG_UPDATE_CURRENT);
            ALARM.cancel(sender);
            ALARM_HELP.cancel(sender_help);
            ALARM.cancel(sender_Disable);
            Utils.sendMessageforCANCEL(Const.BLUE_BUTTON, 2, true, mGoogleApiClient);
            SharedPreferences.Editor editor = SosApplication.getInstance().getSharedPreferences().edit();
            editor.putBoolean(Const.PREF_ISGREENSTATE, false);
            editor.commit();
            Utils.updateAppWidgetStatus(mContext, Const.BLUE_BUTTON);
            // Only without a connected wearable API is the server told of the cancel and the
            // blue-button broadcast sent.
            if (!mGoogleApiClient.hasConnectedApi(Wearable.API)) {
                cancelSoSService(mContext);
                Intent it = new Intent();
                it.setAction(Const.ACTION_NORMAlBLUEBUTTON);
                mContext.sendBroadcast(it);
            }
        }
    }

    public static void cancelSoSService(final Context mContext) {
        // Missing preferences go into the request as "". When connected, the SMS fallback is
        // decided in the callback; when offline, an SMS goes straight to the predefined contact if
        // one is set.
        if (Utils.isInternetAvail(mContext)) {
            RestClient.getInstance().getApiService().cancel(SosApplication.getInstance().getSharedPreferences().getString(Const.PREF_ACCOUNT_ID, ""), SosApplication.getInstance().getSharedPreferences().getString(Const.PREF_GCM_REG_ID, ""), SosApplication.getInstance().getAndroid_id(), SosApplication.getInstance().getSharedPreferences().getString(Const.PREF_CONTACTWITHCOUNTRYCODE, ""), new RetrofitCallback<Response>() {
                @Override
                public void success(Response response, RestError restError) {
                    String res = Utils.getStringFromResponse(response);
                    try {
                        // Reads settings.success from the JSON body, and false sends the
                        // offline-cancel SMS. A missing field or unparsable body throws instead;
                        // the exception is printed and nothing is sent.
                        if (!new JSONObject(res).getJSONObject("settings").getBoolean("success")) {
                            Utils.sendSMS(SosApplication.getInstance().getPredefine_contact(), mContext.getString(R.string.alert_offline_cancel), mContext);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void failure(RestError restError) {
                    // A network or server failure falls back to the same SMS, skipped when no
                    // predefined contact is stored.
                    if (!TextUtils.isEmpty(SosApplication.getInstance().getPredefine_contact())) {
                        Utils.sendSMS(SosApplication.getInstance().getPredefine_contact(), mContext.getString(R.string.alert_offline_cancel), mContext);
                    }
                }
            });
        } else if (!TextUtils.isEmpty(SosApplication.getInstance().getPredefine_contact())) {
            Utils.sendSMS(SosApplication.getInstance().getPredefine_contact(), mContext.getString(R.string.alert_offline_cancel), mContext);
        }
    }
}
