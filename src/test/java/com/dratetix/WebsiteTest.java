package com.dratetix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.TextView;

import com.dratetix.fragments.WebsiteFragment;
import com.dratetix.views.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The website tab: the portal page it loads for each kind of user, and its offline message.
 */
public class WebsiteTest extends AppTest {

    private static final String PORTAL = "https://app.alertportal.example/";

    @Test
    public void registeredUserIsSignedIn() {
        register();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        RegistrationTest.clickTab(main, R.id.activity_main_btnWebsite);
        assertEquals(PORTAL + "signin/1001/5f3c0a9e1b2d4c67/+44@7700900123", RegistrationTest.websiteUrl(main));
    }

    @Test
    public void unregisteredUserWithLoginActionGetsTheServersPage() {
        unregistered();
        prefs().edit().putString("PREF_ACTION", "login").putString("PREF_PARAM", "?number=%2B44%407700900123").commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(PORTAL + "login?number=%2B44%407700900123", RegistrationTest.websiteUrl(main));
    }

    @Test
    public void offlineShowsNoInternet() {
        unregistered();
        ConnectivityManager connectivity = (ConnectivityManager) SosApplication.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(null);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertNull(RegistrationTest.websiteUrl(main));
        String noInternet = main.getString(R.string.alert_no_internet);
        assertEquals(noInternet, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        WebsiteFragment website = (WebsiteFragment) main.getFragmentManager().findFragmentByTag(WebsiteFragment.class.getSimpleName());
        TextView message = website.getView().findViewById(R.id.fragment_website_tvmessage);
        assertEquals(View.VISIBLE, message.getVisibility());
        assertEquals(noInternet, message.getText().toString());
    }

    /**
     * A number the server did not know: the main screen opens on the website tab.
     */
    private static void unregistered() {
        prefs().edit().putBoolean("PREF_ISREGISTER", false).putBoolean("PREF_ISFIRSTTIME", false)
                .putBoolean("PREF_SHOWWEARINFO", false).putString("PREF_ACCOUNT_ID", "")
                .putString("PREF_CONTACTWITHCOUNTRYCODE", "+44@7700900123").commit();
    }
}
