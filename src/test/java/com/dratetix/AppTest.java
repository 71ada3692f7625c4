package com.dratetix;

import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.provider.Settings;
import android.telephony.SmsManager;

import com.dratetix.retrofit.RestClient;
import com.dratetix.views.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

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
