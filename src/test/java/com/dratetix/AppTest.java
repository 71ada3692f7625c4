package com.dratetix;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.SmsManager;

import com.dratetix.retrofit.RestClient;
import com.dratetix.views.MainActivity;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

/**
 * Base of the app's Robolectric tests: the preferences, a registered user, and the reset of the
 * statics that outlive one test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected static SharedPreferences prefs() {
        return SosApplication.getInstance().getSharedPreferences();
    }

    /**
     * A user whom the server knows, with an emergency contact for the offline SMS.
     */
    protected static void register() {
        prefs().edit()
                .putBoolean("PREF_ISREGISTER", true)
                .putBoolean("PREF_ISFIRSTTIME", false)
                .putBoolean("PREF_SHOWWEARINFO", false)
                .putString("PREF_ACCOUNT_ID", "1001")
                .putString("PREF_GCM_REG_ID", "gcm-id")
                .putString("PREF_CONTACTWITHCOUNTRYCODE", "+44@7700900123")
                .putString("PREF_EMERGANCY_CONTACT", "+447700900456")
                .putString("PREF_SECONDARYCONTACT", "+447700900789")
                .commit();
    }

    /** The scheduled alarm whose PendingIntent goes to the receiver, or null. */
    protected static ScheduledAlarm alarmFor(Class<?> receiver) {
        AlarmManager alarms = (AlarmManager) SosApplication.getInstance().getSystemService(Context.ALARM_SERVICE);
        for (ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            if (intent.getComponent() != null && receiver.getName().equals(intent.getComponent().getClassName()))
                return alarm;
        }
        return null;
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void idleFor(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** Delivers a scheduled alarm as the phone would: the receiver runs with the app context. */
    protected static void fire(Class<? extends BroadcastReceiver> receiver) throws Exception {
        ScheduledAlarm alarm = alarmFor(receiver);
        assertNotNull(receiver.getSimpleName() + " alarm", alarm);
        receiver.getDeclaredConstructor().newInstance().onReceive(SosApplication.getInstance(), shadowOf(alarm.operation).getSavedIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Before
    public void setUpPhone() {
        // A phone has an ANDROID_ID, which Robolectric leaves unset; the server calls send it.
        Settings.Secure.putString(SosApplication.getInstance().getContentResolver(), Settings.Secure.ANDROID_ID, "5f3c0a9e1b2d4c67");
        // Server calls of tests without a TestServer go to a closed local port, never to the
        // app's named host.
        System.setProperty(RestClient.SERVER_URL_PROPERTY, "http://127.0.0.1:1");
        // Robolectric keeps the last sent SMS from one test to the next.
        shadowOf(SmsManager.getDefault()).clearLastSentTextMessageParams();
    }

    @After
    public void resetStatics() {
        MainActivity.instance = null;
        SosApplication.activityPaused();
    }
}
