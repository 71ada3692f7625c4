/*
 * Drives HomeActivity and SettingFragment through the server's verify call, with a TestServer made
 * and stopped around each test. A test sets the verify answer, picks a country, enters a number
 * and ticks the terms. It then waits for the next started activity and checks the stored
 * preferences and the request sent. KNOWN registers the user and leads to MainActivity, while
 * UNKNOWN stores the number unregistered and leads to the signup page. No answer, an empty number
 * or unticked terms keep the screen. clickTab and websiteUrl are package-level so
 * NotificationListTest can use them.
 */
package com.dratetix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import com.dratetix.fragments.SettingFragment;
import com.dratetix.fragments.WebsiteFragment;
import com.dratetix.views.HomeActivity;
import com.dratetix.views.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.URLDecoder;
import java.time.Duration;

/**
 * Registration on the first screen and again from Settings, through the server's verify.
 */
public class RegistrationTest extends AppTest {

    /**
     * A known number: success, login, both contacts and account 1001, which the first test expects
     * to find in the preferences.
     */
    private static final String KNOWN = "{\"settings\":{\"success\":true,\"action\":\"login\",\"phone_no\":\"+447700900456\","
            + "\"call_number\":\"+447700900789\",\"account_id\":\"1001\"}}";
    /**
     * An unknown number: failure with signup, empty contacts and a message that the app shows as a
     * toast.
     */
    private static final String UNKNOWN = "{\"settings\":{\"success\":false,\"action\":\"signup\",\"phone_no\":\"\",\"call_number\":\"\","
            + "\"account_id\":\"\",\"params\":\"?number=%2B91%409812345678\",\"message\":\"Please sign up.\"}}";

    private TestServer server;

    @Before
    public void startServer() throws Exception {
        server = new TestServer();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void knownNumberIsRegisteredAndLedToMain() throws Exception {
        server.answer("verify", KNOWN);
        HomeActivity home = openHome();
        // United Kingdom gives +44, which is joined with the number as +44@7700900123.
        pickCountry(home, "United Kingdom");
        verify(home, "7700900123", true);

        // The answer arrives in the background, so the looper is idled until an activity is
        // started.
        Intent next = awaitNextActivity(home);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(home.isFinishing());
        // The request carried the joined number.
        assertTrue(sentVerify("+44@7700900123"));
        assertTrue(prefs().getBoolean("PREF_ISREGISTER", false));
        assertFalse(prefs().getBoolean("PREF_ISFIRSTTIME", true));
        assertEquals("1001", prefs().getString("PREF_ACCOUNT_ID", ""));
        assertEquals("+447700900456", prefs().getString("PREF_EMERGANCY_CONTACT", ""));
        assertEquals("+447700900789", prefs().getString("PREF_SECONDARYCONTACT", ""));
        assertEquals("+44@7700900123", prefs().getString("PREF_CONTACTWITHCOUNTRYCODE", ""));
    }

    @Test
    public void unknownNumberIsStoredUnregisteredAndOpensTheSignupPage() throws Exception {
        server.answer("verify", UNKNOWN);
        HomeActivity home = openHome();
        pickCountry(home, "India");
        verify(home, "9812345678", true);

        Intent next = awaitNextActivity(home);
        // PREF_ISREGISTER is read with a default of true, so false here shows the app wrote it.
        assertFalse(prefs().getBoolean("PREF_ISREGISTER", true));
        assertEquals("+91@9812345678", prefs().getString("PREF_CONTACTWITHCOUNTRYCODE", ""));
        assertEquals("Please sign up.", ShadowToast.getTextOfLatestToast());
        // Starting MainActivity with the intent HomeActivity sent opens the signup page with the
        // phone's id and the joined number.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        assertEquals("https://app.alertportal.example/signup//5f3c0a9e1b2d4c67/+91@9812345678", websiteUrl(main));
    }

    @Test
    public void screenCreatedAgainWithAnIdStoredListsTheCountriesQuietly() {
        openHome();
        // Forgets the dialogs of the first opening, so the null below concerns only the second
        // opening, made with the notification id already stored.
        ShadowAlertDialog.reset();
        openHome();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void emptyNumberAndUntickedTermsAreRefused() {
        HomeActivity home = openHome();
        // Each refusal shows its own dialog, which assertDialog dismisses before the next attempt.
        verify(home, "", true);
        assertDialog(R.string.empty_mobile_number);
        verify(home, "7700900123", false);
        assertDialog(R.string.alert_terms_condition);
        // Neither attempt reached the server.
        assertTrue(server.requests.isEmpty());
        assertFalse(home.isFinishing());
    }

    @Test
    public void serverErrorKeepsTheRegistrationScreen() {
        HomeActivity home = openHome();
        // No verify answer is set, so the call fails.
        verify(home, "7700900123", true);
        // The "Please wait" ProgressDialog shows first; the answer's dialog follows it.
        TestServer.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        assertDialog(R.string.alert_fail_register);
        assertFalse(home.isFinishing());
        // PREF_ISFIRSTTIME is read with a default of true and must not have been set to false.
        assertTrue(prefs().getBoolean("PREF_ISFIRSTTIME", true));
    }

    @Test
    public void settingsVerifyRegistersAgainAndRestartsMain() throws Exception {
        register();
        // An install-time permission of the manifest, which Robolectric leaves to the test.
        shadowOf(SosApplication.getInstance()).grantPermissions(Manifest.permission.BLUETOOTH);
        // Settings verifies the stored country code and contact, joined as +44@7700900123.
        prefs().edit().putString("PREF_COUNTRYCODE", "+44").putString("PREF_CONTACT", "7700900123").commit();
        // Account 1003 differs from the 1001 that register stores, so the stored id proves this
        // answer was applied.
        server.answer("verify", KNOWN.replace("1001", "1003"));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        clickTab(main, R.id.activity_main_btnSetting);
        SettingFragment settings = (SettingFragment) main.getFragmentManager().findFragmentByTag(SettingFragment.class.getSimpleName());
        Spinner spinner = settings.getView().findViewById(R.id.fragment_setting_spinner);
        // Settings loads its country list in the background; verify waits for it.
        TestServer.idleUntil(() -> spinner.getCount() > 0);
        settings.getView().findViewById(R.id.fragment_setting_btnVerify).performClick();

        Intent next = awaitNextActivity(main);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // The old MainActivity finishes and a new one is started.
        assertTrue(main.isFinishing());
        assertTrue(sentVerify("+44@7700900123"));
        assertEquals("1003", prefs().getString("PREF_ACCOUNT_ID", ""));
        assertTrue(prefs().getBoolean("PREF_ISREGISTER", false));
    }

    // Helpers

    private static HomeActivity openHome() {
        // setup runs the activity through create, start and resume.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        Spinner spinner = home.findViewById(R.id.activity_home_spinner);
        // The country list and the notification id load in the background.
        TestServer.idleUntil(() -> spinner.getCount() > 0 && !prefs().getString("PREF_GCM_REG_ID", "").isEmpty());
        return home;
    }

    private static void pickCountry(HomeActivity home, String name) {
        Spinner spinner = home.findViewById(R.id.activity_home_spinner);
        for (int i = 0; i < spinner.getCount(); i++) {
            // Matches the name followed by " (" so a longer name beginning with the same words is
            // skipped. The loop has no break, so the last match wins.
            if (spinner.getItemAtPosition(i).toString().startsWith(name + " ("))
                spinner.setSelection(i);
        }
        // Idles so the selection's listener runs before the number is entered.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void verify(HomeActivity home, String number, boolean terms) {
        ((EditText) home.findViewById(R.id.activity_home_etnumber)).setText(number);
        ((CheckBox) home.findViewById(R.id.activity_login_chkterms)).setChecked(terms);
        home.findViewById(R.id.activity_home_btnVerify).performClick();
    }

    static void clickTab(MainActivity main, int id) {
        // The tabs ignore a click within a second of the last one (and of the clock's start).
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        main.findViewById(id).performClick();
        // Idles so the tab's fragment change runs before the caller looks the fragment up.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String websiteUrl(MainActivity main) {
        WebsiteFragment website = (WebsiteFragment) main.getFragmentManager().findFragmentByTag(WebsiteFragment.class.getSimpleName());
        // The last URL handed to the WebView, as recorded by Robolectric's shadow.
        return shadowOf((WebView) website.getView().findViewById(R.id.fragment_website_wvwebsite)).getLastLoadedUrl();
    }

    private static Intent awaitNextActivity(Activity activity) {
        // getNextStartedActivity removes the intent it returns, so the lambda keeps that intent in
        // this one-slot array.
        Intent[] next = new Intent[1];
        TestServer.idleUntil(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return next[0];
    }

    private static void assertDialog(int message) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Dismissed after the check so the screen is clear for the next step.
        assertTrue(dialog.isShowing());
        assertEquals(SosApplication.getInstance().getString(message), shadowOf(dialog).getMessage().toString());
        dialog.dismiss();
    }

    private boolean sentVerify(String number) throws Exception {
        String gcm = prefs().getString("PREF_GCM_REG_ID", "");
        // Built from the stored GCM id, the ANDROID_ID set in AppTest, "android" and the joined
        // number.
        String path = "GET /verify/" + gcm + "/5f3c0a9e1b2d4c67/android/" + number;
        for (String request : server.requests) {
            // Each recorded line is decoded first: %2B44%407700900123 becomes +44@7700900123,
            // whereas a raw "+" would decode to a space and fail to match.
            if (URLDecoder.decode(request, "UTF-8").equals(path))
                return true;
        }
        return false;
    }
}
