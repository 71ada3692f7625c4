/*
 * Robolectric tests of the help button on MainActivity's alert screen, each backed by a fresh
 * TestServer that answers help or cancel requests. A 2-second touch starts the SOS (pink), sets
 * the HelpReceiver and DisableListner alarms and places a call. Firing DisableListner ends the
 * lock and turns the button green, with a two-minute AlarmReceiver that turns it blue again. A
 * second hold cancels the SOS. Tests read alarms, preferences, the shown drawable, server requests
 * and the last SMS. Going offline, a refusal or an empty answer makes help and cancel fall back to
 * SMS.
 */
package com.dratetix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.telephony.SmsManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dratetix.common.Const;
import com.dratetix.fragments.AlertFragment;
import com.dratetix.receiver.AlarmReceiver;
import com.dratetix.receiver.DisableListner;
import com.dratetix.receiver.HelpReceiver;
import com.dratetix.views.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;

import java.time.Duration;

/**
 * The help button: the 2-second hold that starts an SOS, the 12-second lock, the active (green)
 * state, its cancel, the offline SMS fallbacks and the unregistered dialog.
 */
public class SosHelpScreenTest extends AppTest {

    /**
     * Stored as the last known location; it must reappear percent-encoded in the help URL and
     * inside the offline SMS.
     */
    private static final String LOCATION = "51.5,-0.12";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * A new server for each test, stopped in tearDown, so one test's answers cannot reach another.
     */
    private TestServer server;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private ImageView button;
    /**
     * Clock readings taken just before and after the unlock, used to bound the auto-cancel time.
     */
    private long unlockStart, unlockEnd;

    @Before
    public void setUp() throws Exception {
        server = new TestServer();
        // Autocall is on, so starting an SOS also places a phone call.
        prefs().edit().putString(Const.PREF_LOCATION, LOCATION).putBoolean(Const.PREF_SETTING_AUTOCALL_SYNC, true).commit();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void openHelpScreen() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
        // Looked up again after any change of fragment, because the button view belongs to the
        // fragment shown.
        button = activity.findViewById(R.id.fragment_alert_imgalert);
    }

    static void hold(View view) {
        // Only a down event is sent; a hold is two seconds passing with no up event.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    private int shownDrawable() {
        // The resource id the drawable was created from tells which colour is shown.
        return shadowOf(button.getDrawable()).getCreatedFromResId();
    }

    private String lastSms() {
        // The SMS may be sent after other queued work, so this waits until one is recorded before
        // reading it.
        TestServer.idleUntil(() -> shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams() != null);
        assertEquals("+447700900456", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getDestinationAddress());
        return shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getText();
    }

    private void goOffline() {
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    /** Starts an SOS with a hold and lets the 12-second lock end through DisableListner. */
    private void startAndUnlock() throws Exception {
        server.answer("help", TestServer.settings(true));
        register();
        openHelpScreen();
        hold(button);
        unlockStart = System.currentTimeMillis();
        fire(DisableListner.class);
        // The unlock timestamps are taken before and after DisableListner fires.
        unlockEnd = System.currentTimeMillis();
    }

    @Test
    public void holdStartsSosSendsHelpCallsAndLocks() throws Exception {
        server.answer("help", TestServer.settings(true));
        register();
        openHelpScreen();
        long start = System.currentTimeMillis();
        hold(button);
        long end = System.currentTimeMillis();

        assertNotNull("help alarm set", alarmFor(HelpReceiver.class));
        ScheduledAlarm unlock = alarmFor(DisableListner.class);
        // The unlock alarm must fall 12000 ms after the hold began, within the hold's clock
        // window; for start 1000 and end 3000 it must lie between 13000 and 15000.
        assertTrue(unlock.triggerAtTime >= start + 12000 && unlock.triggerAtTime <= end + 12000);
        assertTrue(prefs().getBoolean(Const.PREF_ISPINKSTATE, false));
        // The saved disable id must equal the alarm's request code.
        assertEquals(shadowOf(unlock.operation).getRequestCode(), prefs().getInt(Const.PREF_ALARMDISABLEID, 0));
        long lockedAt = prefs().getLong(Const.PREF_ALARMDISABLETIME, 0);
        assertTrue(lockedAt >= start && lockedAt <= end);
        assertEquals(R.drawable.helpme_pink, shownDrawable());
        // The button stays disabled during the lock.
        assertFalse(button.isEnabled());

        Intent call = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:+447700900789", call.getDataString());

        fire(HelpReceiver.class);
        TestServer.idleUntil(() -> server.requests.stream().anyMatch(r -> r.startsWith("GET /help/")));
        String help = server.requests.stream().filter(r -> r.startsWith("GET /help/")).findFirst().get();
        // Values in the path are percent-encoded: "+" as %2B, "@" as %40 and the location's comma
        // as %2C.
        assertEquals("GET /help/1001/gcm-id/5f3c0a9e1b2d4c67/%2B44%407700900123/1/51.5%2C-0.12", help);
        // No SMS is sent when the server accepts the help request.
        assertNull("no SMS when the server accepts", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams());
    }

    @Test
    public void lockEndsGreenThroughDisableListnerAndAutoCancelsAfterTwoMinutes() throws Exception {
        startAndUnlock();

        assertTrue(prefs().getBoolean(Const.PREF_ISGREENSTATE, false));
        assertFalse(prefs().getBoolean(Const.PREF_ISPINKSTATE, true));
        assertEquals(R.drawable.helpme_green, shownDrawable());
        assertTrue(button.isEnabled());
        ScheduledAlarm autoCancel = alarmFor(AlarmReceiver.class);
        // Auto-cancel is due 120000 ms, two minutes, after the unlock, bounded by the same
        // before-and-after clock window.
        assertTrue(autoCancel.triggerAtTime >= unlockStart + 120000 && autoCancel.triggerAtTime <= unlockEnd + 120000);
        // The request code must match the saved alarm id.
        assertEquals(shadowOf(autoCancel.operation).getRequestCode(), prefs().getInt(Const.PREF_ALARMID, 0));

        fire(AlarmReceiver.class);
        assertFalse(prefs().getBoolean(Const.PREF_ISGREENSTATE, true));
        assertEquals(R.drawable.helpme_blue, shownDrawable());
    }

    @Test
    public void holdOnGreenCancelsAlarmsTellsServerAndTurnsBlue() throws Exception {
        server.answer("cancel", TestServer.settings(true));
        startAndUnlock();
        // Broadcasts are cleared, so the widget check below sees only those sent by the cancel.
        shadowOf(app).clearBroadcastIntents();
        hold(button);

        assertNull("auto-cancel alarm cleared", alarmFor(AlarmReceiver.class));
        assertNull("help alarm cleared", alarmFor(HelpReceiver.class));
        assertFalse(prefs().getBoolean(Const.PREF_ISGREENSTATE, true));
        assertEquals(R.drawable.helpme_blue, shownDrawable());
        assertTrue("widget redrawn blue", shadowOf(app).getBroadcastIntents().stream()
                .anyMatch(i -> i.getIntExtra(Const.WIDGET_BUTTON_STATUS_KEY, 0) == Const.BLUE_BUTTON));
        // Waits for the cancel POST without the location segment the help request carries.
        TestServer.idleUntil(() -> server.requests.contains("POST /cancel/1001/gcm-id/5f3c0a9e1b2d4c67/%2B44%407700900123"));
    }

    @Test
    public void helpIsTextedWhenOffline() throws Exception {
        register();
        openHelpScreen();
        // Offline before the hold, so the later help request falls back to SMS.
        goOffline();
        hold(button);
        fire(HelpReceiver.class);
        assertEquals(app.getString(R.string.alert_offline_location, LOCATION), lastSms());
    }

    @Test
    public void helpIsTextedWhenServerRefuses() throws Exception {
        register();
        openHelpScreen();
        // Same fallback when the server answers but refuses.
        server.answer("help", TestServer.settings(false));
        hold(button);
        fire(HelpReceiver.class);
        assertEquals(app.getString(R.string.alert_offline_location, LOCATION), lastSms());
    }

    @Test
    public void helpIsTextedWhenServerAnswersWithoutSettings() throws Exception {
        register();
        openHelpScreen();
        // An empty body counts as a failure and also falls back to SMS.
        server.answer("help", "");
        hold(button);
        fire(HelpReceiver.class);
        assertEquals(app.getString(R.string.alert_offline_location, LOCATION), lastSms());
    }

    @Test
    public void cancelIsTextedWhenOffline() throws Exception {
        startAndUnlock();
        goOffline();
        hold(button);
        // Cancelling while offline texts the cancel message.
        assertEquals(app.getString(R.string.alert_offline_cancel), lastSms());
    }

    @Test
    public void cancelIsTextedWhenServerFails() throws Exception {
        startAndUnlock();
        // Only "help" is answered by the server, so the cancel request fails and is texted
        // instead.
        hold(button);
        assertEquals(app.getString(R.string.alert_offline_cancel), lastSms());
    }

    @Test
    public void unregisteredTapShowsInactiveDialog() throws Exception {
        // With no register() and the intro screens off, the app is unregistered and opens straight
        // to its tabs.
        prefs().edit().putBoolean(Const.PREF_ISFIRSTTIME, false).putBoolean(Const.PREF_SHOWWEARINFO, false).commit();
        openHelpScreen();
        // Clicking Home shows the alert fragment, so the button is looked up again.
        RegistrationTest.clickTab(activity, R.id.activity_main_btnHome);
        button = activity.findViewById(R.id.fragment_alert_imgalert);

        button.performClick();
        assertEquals(app.getString(R.string.alert_fail_inactive),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertFalse(prefs().getBoolean(Const.PREF_ISPINKSTATE, false));
        // An unregistered tap shows the inactive dialog and schedules no help alarm.
        assertNull(alarmFor(HelpReceiver.class));
    }

    @Test
    public void watchStateBroadcastsAreMirrored() throws Exception {
        register();
        openHelpScreen();
        activity.sendBroadcast(new Intent(Const.BUTTON_KEY).putExtra(Const.BUTTON_STATE, Const.GREEN_BUTTON));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(R.drawable.helpme_green, shownDrawable());

        // 5000 ms is shown as "Locked for 5 seconds", with the button pink and disabled.
        activity.sendBroadcast(new Intent(Const.TIMER_KEY).putExtra(Const.TIMER_STATE, 5000L));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(R.drawable.helpme_pink, shownDrawable());
        assertFalse(button.isEnabled());
        assertEquals("Locked for 5 seconds", ((TextView) activity.findViewById(R.id.fragment_alert_tvsubheader)).getText().toString());
    }

    @Test
    public void stateReceiverTakesOnlyTheAppsOwnBroadcastsAndNeedsNoExtras() throws Exception {
        register();
        openHelpScreen();
        ShadowApplication.Wrapper receiver = shadowOf(app).getRegisteredReceivers().stream()
                .filter(w -> w.intentFilter.hasAction(Const.TIMER_KEY)).findFirst().get();
        // The receiver must be registered as not exported.
        assertTrue((receiver.flags & Context.RECEIVER_NOT_EXPORTED) != 0);

        activity.sendBroadcast(new Intent(Const.TIMER_KEY));
        activity.sendBroadcast(new Intent(Const.BUTTON_KEY));
        shadowOf(Looper.getMainLooper()).idle();
        // Broadcasts without extras must not fail; a missing timer value is shown as 0 seconds.
        assertEquals("Locked for 0 seconds", ((TextView) activity.findViewById(R.id.fragment_alert_tvsubheader)).getText().toString());
    }

    @Test
    public void helpShownAgainDuringTheLockIsOneScreenWhoseLockEndsWithIt() throws Exception {
        register();
        openHelpScreen();
        hold(button);
        // Switching tabs, clicking Home twice and delivering a new intent during the lock must
        // still leave exactly one alert fragment.
        RegistrationTest.clickTab(activity, R.id.activity_main_btnTimer);
        RegistrationTest.clickTab(activity, R.id.activity_main_btnHome);
        RegistrationTest.clickTab(activity, R.id.activity_main_btnHome);
        controller.newIntent(new Intent(app, MainActivity.class));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, activity.getFragmentManager().getFragments().stream().filter(f -> f instanceof AlertFragment).count());

        controller.pause().stop().destroy();
        // After the activity is destroyed, 13 seconds pass the 12-second lock, so its end runs
        // with no screen; the test fails only if that throws.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(13));
    }
}
