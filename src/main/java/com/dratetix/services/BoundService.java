/*
 * Runs a countdown inside a bound service and raises the SOS alert when it expires. onCreate
 * connects a GoogleApiClient and starts MalibuCountDownTimer, either from the full given time or
 * from the remaining time saved in preferences. Each onTick stores the remaining milliseconds, and
 * getTimestamp, getHour and getMin format them for clients that reach the service through
 * MyBinder. When registered and not in green state, onFinish schedules the help alarm and the
 * cancel alarm, marks green state and updates the widget. It then calls or syncs the watch.
 * onDestroy cancels the timer and disconnects the client.
 */
package com.dratetix.services;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.wearable.Wearable;
import com.dratetix.R;
import com.dratetix.SosApplication;
import com.dratetix.common.Const;
import com.dratetix.common.Utils;
import com.dratetix.common.WriteLog;
import com.dratetix.fragments.AlertFragment;
import com.dratetix.receiver.AlarmReceiver;
import com.dratetix.receiver.DisableListner;
import com.dratetix.receiver.HelpReceiver;
import com.dratetix.views.MainActivity;

import java.util.Calendar;
import java.util.concurrent.TimeUnit;

/**
 * Description: Timer service related classes and method
 */
public class BoundService extends Service implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
    private static String LOG_TAG = BoundService.class.getSimpleName();

    /**
     * Remaining milliseconds from the latest tick. It is the only input of the three formatting
     * getters.
     */
    private long countdowntime;

    private static final String FORMAT = "%02d:%02d:%02d";
    private static final String FORMAT_HOUR = "%02d";
    private static final String FORMAT_MIN = "%02d";


    /**
     * Becomes true on the first tick and false on finish. While it is false, the getters return
     * empty strings.
     */
    private boolean isCountdowntimerStart = false;

    private IBinder mBinder = new MyBinder();
    private MalibuCountDownTimer malibuCountDownTimer;

    private GoogleApiClient mGoogleApiClient;


    @Override
    public void onCreate() {
        super.onCreate();
        // addApiIfAvailable lets the client connect even where the Wearable API is absent, which
        // is why onFinish checks hasConnectedApi before relying on the watch.
        mGoogleApiClient = new GoogleApiClient.Builder(this).
                addApiIfAvailable(Wearable.API).
                addApi(LocationServices.API).
                addConnectionCallbacks(this).
                addOnConnectionFailedListener(this).build();
        // The connection is asynchronous, and its outcome only reaches the logging callbacks
        // below.
        mGoogleApiClient.connect();

        WriteLog.E(LOG_TAG, "in START");
        // CURRENT_STATE TIMER_STOP (the default) and TIMER_START both start from the full given
        // time. Any other state resumes from the remaining time that onTick saved under TIME, or
        // from the given time if none was saved.
        if (SosApplication.getInstance().getSharedPreferences().getInt(getString(R.string.CURRENT_STATE), Const.TIMER_STOP) == Const.TIMER_STOP) {
            // A 1000 ms interval gives one onTick, and so one saved remaining time, per second.
            malibuCountDownTimer = new MalibuCountDownTimer(SosApplication.getInstance().getGiventime(), 1000);
            WriteLog.E(LOG_TAG, "in START");
        } else if (SosApplication.getInstance().getSharedPreferences().getInt(getString(R.string.CURRENT_STATE), Const.TIMER_STOP) == Const.TIMER_START) {
            malibuCountDownTimer = new MalibuCountDownTimer(SosApplication.getInstance().getGiventime(), 1000);

            WriteLog.E(LOG_TAG, "in START");
        } else {
            malibuCountDownTimer = new MalibuCountDownTimer(SosApplication.getInstance().getSharedPreferences().
                    getLong(getString(R.string.TIME), SosApplication.getInstance().getGiventime()), 1000);
        }
        malibuCountDownTimer.start();
        WriteLog.E(LOG_TAG, "in onCreate");

    }

    public class MyBinder extends Binder {
        public BoundService getService() {
            return BoundService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        WriteLog.E(LOG_TAG, "in onBind");
        return mBinder;
    }

    @Override
    public void onRebind(Intent intent) {
        WriteLog.E(LOG_TAG, "in onRebind");
        super.onRebind(intent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        WriteLog.E(LOG_TAG, "in onUnbind");
        // Returning true makes the system call onRebind, not onBind, when a client binds again
        // after all clients had unbound.
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        WriteLog.E(LOG_TAG, "in onDestroy");
        // Cancelling stops any further onTick and onFinish, so a destroyed service never raises
        // the alert.
        stopCountDownTimer();
        mGoogleApiClient.disconnect();
    }

    public void stopCountDownTimer() {
        if (malibuCountDownTimer != null) {
            malibuCountDownTimer.cancel();
        }
    }

    public String getTimestamp() {
        // Example: countdowntime 3,725,000 ms gives 1 hour, 62 − 60 = 2 minutes and 3725 − 3720 =
        // 5 seconds, which is "01:02:05".
        return isCountdowntimerStart ? "" + String.format(FORMAT,
                TimeUnit.MILLISECONDS.toHours(countdowntime),
                TimeUnit.MILLISECONDS.toMinutes(countdowntime) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(countdowntime)),
                TimeUnit.MILLISECONDS.toSeconds(countdowntime) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(countdowntime))) : "";
    }

    /**
     * Hours are not wrapped, so 90,000,000 ms gives "25".
     */
    public String getHour() {
        return isCountdowntimerStart ? "" + String.format(FORMAT_HOUR,
                TimeUnit.MILLISECONDS.toHours(countdowntime)) : "";
    }

    public String getMin() {
        // Only the minutes within the current hour are shown: 3,725,000 ms gives "02".
        return isCountdowntimerStart ? "" + String.format(FORMAT_MIN,
                TimeUnit.MILLISECONDS.toMinutes(countdowntime) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(countdowntime))) : "";
    }

    @Override
    public void onConnected(@Nullable Bundle bundle) {
        WriteLog.E(BoundService.class.getSimpleName(), "Connectesd to watch");
    }

    @Override
    public void onConnectionSuspended(int cause) {
        WriteLog.E(BoundService.class.getSimpleName(), "DisConnectesd to watch");
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        WriteLog.E(BoundService.class.getSimpleName(), "DisConnectesd to watch");
    }

    /**
     * It is an inner class, so its callbacks write the service's countdowntime and
     * isCountdowntimerStart directly.
     */
    public class MalibuCountDownTimer extends CountDownTimer {

        public MalibuCountDownTimer(long startTime, long interval) {
            super(startTime, interval);
        }

        @Override
        public void onFinish() {
            isCountdowntimerStart = false;
            SharedPreferences.Editor editor = SosApplication.getInstance().getSharedPreferences().edit();
            // ISSERVICESTART is cleared on every expiry, whether or not an alert follows.
            editor.putBoolean(getString(R.string.ISSERVICESTART), false);
            editor.commit();

            // The alert fires only when registered and not already in green state. The green state
            // set below makes one expiry raise at most one alert.
            if (SosApplication.getInstance().getSharedPreferences().getBoolean("PREF_ISREGISTER", false) && !SosApplication.getInstance().getSharedPreferences().getBoolean("PREF_ISGREENSTATE", false)) {
                Utils.sendAlertnotification(BoundService.this, getString(R.string.aler_sendsos));
                AlarmManager ALARM = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
                AlarmManager ALARM_HELP = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
                int _idhelp;
                // A stored help id is reused, so every expiry builds the same PendingIntent
                // request code and the cancel below can match a pending earlier help alarm.
                if (SosApplication.getInstance().getSharedPreferences().getInt("PREF_ALARMHELPID", 0) == 0) {
                    // The cast keeps only the low 32 bits of the clock. The +2 sets this request
                    // code apart from the alarm id taken below.
                    _idhelp = (int) System.currentTimeMillis() + 2;
                } else {
                    _idhelp = SosApplication.getInstance().getSharedPreferences().getInt("PREF_ALARMHELPID", 0);
                }
                // This reuses the editor from the top of onFinish, so this commit writes only the
                // help id.
                editor.putInt("PREF_ALARMHELPID", _idhelp);
                editor.commit();
                Intent intenthelp = new Intent(BoundService.this, HelpReceiver.class);
                PendingIntent sender_help = PendingIntent.getBroadcast(BoundService.this, _idhelp, intenthelp, PendingIntent.FLAG_UPDATE_CURRENT);
                // Any pending copy is cancelled first. The new alarm is set for the current time,
                // so HelpReceiver fires at once.
                ALARM_HELP.cancel(sender_help);
                // From KitKat on, plain set may be deferred or batched, so setExact is used there
                // to keep the help alarm immediate.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    ALARM_HELP.setExact(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), sender_help);
                } else {
                    ALARM_HELP.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), sender_help);
                }
                WriteLog.E(DisableListner.class.getSimpleName(), "Disable");
                // This is the low 32 bits of the clock, saved under ALARMID_MOBILE so the cancel
                // alarm's request code can be looked up later.
                int _id = (int) System.currentTimeMillis();
                SharedPreferences.Editor editor11 = SosApplication.getInstance().getSharedPreferences().edit();
                editor11.putBoolean("PREF_ISGREENSTATE", true);
                editor11.putBoolean("PREF_ISPINKSTATE", false);
                editor11.putInt("ALARMID_MOBILE", _id);
                // The green state written here is what blocks a second alert on a later expiry
                // until it is cleared elsewhere.
                editor11.putLong("TIMER", 0);
                editor11.commit();
                Calendar calendar = Calendar.getInstance();
                // two minutes from now
                calendar.add(Calendar.MILLISECOND, Const.CANCELSOS_TIMER);
                Intent intent = new Intent(BoundService.this, AlarmReceiver.class);
                PendingIntent sender = PendingIntent.getBroadcast(BoundService.this, _id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                // This one uses set even on KitKat and later, so the system may deliver it
                // somewhat after the computed time.
                ALARM.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), sender);
                Utils.updateAppWidgetStatus(BoundService.this, Const.GREEN_BUTTON);
                // A phone call is placed only when no watch is connected through the Wearable API.
                if (!mGoogleApiClient.hasConnectedApi(Wearable.API)) {
                    Utils.makeCall(SosApplication.getInstance(), BoundService.this);
                }
                // MainActivity.instance is null whenever no activity has registered itself, and
                // then only the watch sync path applies.
                Activity activity = MainActivity.instance;
                if (activity != null) {
                    AlertFragment alertFragment = (AlertFragment) activity.getFragmentManager().findFragmentByTag(AlertFragment.class.getSimpleName());
                    // A visible AlertFragment shows the active SOS itself. In that case the watch
                    // is not synced from here.
                    if (alertFragment != null && alertFragment.isVisible()) {
                        alertFragment.activeSos();
                    } else if (mGoogleApiClient.isConnected() && mGoogleApiClient.hasConnectedApi(Wearable.API)) {
                        Utils.sendMessageforSync(Const.GREEN_BUTTON, 1, mGoogleApiClient);
                    }

                } else if (mGoogleApiClient.isConnected() && mGoogleApiClient.hasConnectedApi(Wearable.API)) {
                    Utils.sendMessageforSync(Const.GREEN_BUTTON, 1, mGoogleApiClient);
                }

            }
            // ACTION_TIMER_COMPLETE is broadcast after every expiry, whether an alert was raised
            // or not.
            Intent intent = new Intent();
            intent.setAction("ACTION_TIMER_COMPLETE");
            BoundService.this.sendBroadcast(intent);
            WriteLog.E(BoundService.class.getSimpleName(), "Timer is Finish");
        }

        @Override
        public void onTick(long millisUntilFinished) {
            isCountdowntimerStart = true;
            countdowntime = millisUntilFinished;
            SharedPreferences.Editor editor = SosApplication.getInstance().getSharedPreferences().edit();
            // The remaining time is saved every second so a recreated service can resume from it
            // when CURRENT_STATE is neither stop nor start.
            editor.putLong(getString(R.string.TIME), countdowntime);
            editor.commit();
            WriteLog.E(BoundService.class.getSimpleName(), String.valueOf(countdowntime));
        }

    }
}
