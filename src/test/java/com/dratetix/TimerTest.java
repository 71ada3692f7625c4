/*
 * Robolectric tests of the safety timer on MainActivity's Timer tab. Before each test a TestServer
 * is started, the app is registered with autocall on, and the Timer tab is opened after the tab's
 * click throttle has passed. The start helper plays the system's part for BoundService: it hands
 * Robolectric the service's binder for bindService, clicks the button, checks that BoundService
 * was started, then creates it. The tests move the shadow clock with idle to let the countdown
 * run, pause or expire. Expiry is checked through the preferences, notifications, alarms, the
 * started call, the widget broadcast and the screen the activity ends on.
 */
package com.dratetix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telephony.SmsManager;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.google.android.gms.common.api.GoogleApiClient;
import com.dratetix.common.Const;
import com.dratetix.fragments.AlertFragment;
import com.dratetix.fragments.TimerFragment;
import com.dratetix.receiver.AlarmReceiver;
import com.dratetix.receiver.DisableListner;
import com.dratetix.receiver.HelpReceiver;
import com.dratetix.services.BoundService;
import com.dratetix.views.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.net.ServerSocket;
import java.time.Duration;

/**
 * The safety timer: set on the Timer tab, counted down by BoundService, and raising the SOS when
 * it runs out.
 */
public class TimerTest extends AppTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private TestServer server;
    private MainActivity activity;
    /**
     * Set again by openTimer each time the tab is opened, since leaving the tab removes the
     * fragment.
     */
    private TimerFragment timer;

    @Before
    public void openTimerTab() throws Exception {
        server = new TestServer(); // the start-up version check goes here
        register();
        // Turns on autocall, which the expiry test relies on when it expects an ACTION_CALL to the
        // contact number.
        prefs().edit().putBoolean("PREF_SETTING_AUTOCALL_SYNC", true).commit();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle(Duration.ofSeconds(1)); // past the tab's 1-second click throttle
        openTimer();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void timerRunningOutRaisesTheSosAndReturnsToHelp() {
        setSeconds(3);
        ServiceController<BoundService> service = start(R.id.fragment_timer_tvstartTimer);
        String shown = text(R.id.fragment_timer_tvremainingtime);
        // Right after start, the display reads at most 3 seconds, matching the 3 that were set.
        assertTrue(shown, shown.matches("00:00:0[0-3]"));
        idle(Duration.ofSeconds(1));
        // One second on the shadow clock must change the shown time, so the countdown ticks.
        assertNotEquals(shown, text(R.id.fragment_timer_tvremainingtime));

        // Four seconds in all pass a 3-second timer, so it has run out here.
        idle(Duration.ofSeconds(3));
        assertTrue(prefs().getBoolean("PREF_ISGREENSTATE", false));
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals(app.getString(R.string.aler_sendsos), notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        ScheduledAlarm cancelAlarm = alarmFor(AlarmReceiver.class);
        // The auto-cancel alarm's request code is the id the app stored under ALARMID_MOBILE.
        assertEquals(prefs().getInt("ALARMID_MOBILE", -1), shadowOf(cancelAlarm.operation).getRequestCode());
        // It is due about 2 minutes (120000 ms) from now, within a 1-second tolerance; the help
        // alarm below is due now.
        assertEquals(System.currentTimeMillis() + 120000, cancelAlarm.getTriggerAtMs(), 1000);
        assertEquals(System.currentTimeMillis(), alarmFor(HelpReceiver.class).getTriggerAtMs(), 1000);
        Intent call = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:+447700900789", call.getDataString());
        // The widgets are told to draw green through an APPWIDGET_UPDATE broadcast carrying
        // GREEN_BUTTON.
        assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(i.getAction())
                && i.getIntExtra("WIDGET_BUTTON_STATUS_KEY", 0) == Const.GREEN_BUTTON));

        // ACTION_TIMER_COMPLETE: the timer resets and the help screen shows the active alert.
        assertEquals(0, activity.getFragmentManager().getBackStackEntryCount());
        AlertFragment alert = (AlertFragment) activity.getFragmentManager().findFragmentByTag(AlertFragment.class.getSimpleName());
        assertTrue(alert.isVisible());
        assertEquals("Help", text(R.id.activity_main_tvHeader));
        assertEquals(app.getString(R.string.Cancel), text(R.id.fragment_alert_tvButtonText));
        assertEquals(app.getString(R.string.sub_header3), text(R.id.fragment_alert_tvsubheader));
        // Destroys this service before a new one is built for the next start.
        service.destroy();

        // The timer is back at START: on the Timer tab, Start starts a new countdown.
        idle(Duration.ofSeconds(1));
        // Opening the tab again must show START, and the start helper asserts that BoundService
        // really starts again.
        openTimer();
        assertEquals("START", text(R.id.fragment_timer_tvstartTimer));
        setSeconds(3);
        start(R.id.fragment_timer_tvstartTimer);
    }

    /** The timer runs out within the help button's 12-s lock; a hold on the green button stops it for good. */
    @Test
    public void sosStoppedOnTheHelpScreenWithinItsLockDropsTheUnlockAlarm() {
        RegistrationTest.clickTab(activity, R.id.activity_main_btnHome);
        // Holding the help button starts an SOS, whose 12-s unlock alarm must then be set.
        SosHelpScreenTest.hold(activity.findViewById(R.id.fragment_alert_imgalert));
        assertNotNull(alarmFor(DisableListner.class));
        openTimer();
        setSeconds(3);
        ServiceController<BoundService> service = start(R.id.fragment_timer_tvstartTimer);
        // The 3-second timer runs out while that 12-s lock is still on.
        idle(Duration.ofSeconds(3));
        assertTrue(prefs().getBoolean("PREF_ISGREENSTATE", false));
        service.destroy();

        // This hold on the button, now green, cancels the SOS.
        SosHelpScreenTest.hold(activity.findViewById(R.id.fragment_alert_imgalert));
        assertFalse(prefs().getBoolean("PREF_ISGREENSTATE", true));
        assertNull("its end would turn the SOS green again", alarmFor(DisableListner.class));
    }

    @Test
    public void expiryWithTheTimerPageClosedLetsTheNextStartStart() {
        setSeconds(3);
        ServiceController<BoundService> service = start(R.id.fragment_timer_tvstartTimer);
        RegistrationTest.clickTab(activity, R.id.activity_main_btnHome);
        // Leaving the tab removes the fragment, so expiry must be handled without it.
        assertNull(activity.getFragmentManager().findFragmentByTag(TimerFragment.class.getSimpleName()));

        shadowOf(app).clearStartedServices();
        idle(Duration.ofSeconds(3));
        assertTrue(prefs().getBoolean("PREF_ISGREENSTATE", false));
        // On expiry, BoundService is stopped even with the timer page closed.
        assertEquals(BoundService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        service.destroy();

        openTimer();
        assertEquals("START", text(R.id.fragment_timer_tvstartTimer));
        setSeconds(3);
        start(R.id.fragment_timer_tvstartTimer);
    }

    @Test
    public void runningTimerReadsStopAfterTheHelpTabAndStopsOnATap() {
        // 30 s keeps the timer running through the tab switches below.
        setSeconds(30);
        start(R.id.fragment_timer_tvstartTimer);
        RegistrationTest.clickTab(activity, R.id.activity_main_btnHome);
        // One second passes the tab's click throttle before the Timer tab is clicked again.
        idle(Duration.ofSeconds(1));
        openTimer();
        assertEquals("STOP", text(R.id.fragment_timer_tvstartTimer));

        shadowOf(app).clearStartedServices();
        // Tapping STOP must stop the service, read START again and not start it anew.
        timer.getView().findViewById(R.id.fragment_timer_tvstartTimer).performClick();
        assertEquals(BoundService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals("START", text(R.id.fragment_timer_tvstartTimer));
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void timerLeftBeforeTheServerAnswersIsStillTextedWhenTheCallFails() throws Exception {
        // The socket takes the connection but never answers; leaving the block closes it, which
        // makes the timer's pending call fail.
        try (ServerSocket silent = TestServer.silent()) {
            // Turns on timer sync, so the start talks to the silent server.
            prefs().edit().putBoolean("PREF_SETTING_TIMER_SYNC", true).commit();
            setSeconds(30);
            start(R.id.fragment_timer_tvstartTimer);
            RegistrationTest.clickTab(activity, R.id.activity_main_btnHome);
            // The timer page is gone before the call fails, so the failure path must not need it.
            assertNull(activity.getFragmentManager().findFragmentByTag(TimerFragment.class.getSimpleName()));
        }
        TestServer.idleUntil(() -> shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams() != null);
        // Only the prefix is compared: the offline timer text formatted with an empty argument.
        assertTrue(shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getText().startsWith(app.getString(R.string.alert_offline_Timer, "")));
    }

    @Test
    public void pauseKeepsTheRemainingTimeAndResumeGoesOnFromIt() {
        setSeconds(10);
        ServiceController<BoundService> service = start(R.id.fragment_timer_tvstartTimer);
        // Four of the ten seconds pass before the pause.
        idle(Duration.ofSeconds(4));

        timer.getView().findViewById(R.id.fragment_timer_tvPauseTimer).performClick();
        assertEquals(BoundService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        service.destroy(); // what the system does on stopService
        // Destroying the service also leaves its GoogleApiClient disconnected.
        assertFalse(((GoogleApiClient) ReflectionHelpers.getField(service.get(), "mGoogleApiClient")).isConnected());
        assertEquals("RESUME", text(R.id.fragment_timer_tvPauseTimer));
        long left = prefs().getLong("TIMER", 0);
        String shown = text(R.id.fragment_timer_tvremainingtime);
        // Ten seconds less four leaves at most 6000 ms stored under TIMER; the lower bound of 5000
        // leaves up to a second of slack.
        assertTrue(left > 5000 && left <= 6000);
        idle(Duration.ofSeconds(5));
        assertEquals(left, prefs().getLong("TIMER", 0));
        // Five seconds of pause change neither the stored time nor the shown time.
        assertEquals(shown, text(R.id.fragment_timer_tvremainingtime));

        // The pause button, now reading RESUME, starts the service again through the same start
        // helper.
        start(R.id.fragment_timer_tvPauseTimer);
        assertEquals("PAUSE", text(R.id.fragment_timer_tvPauseTimer));
        assertEquals(shown, text(R.id.fragment_timer_tvremainingtime));
        idle(Duration.ofSeconds(1));
        long now = prefs().getLong("TIMER", 0);
        // After one more second, the stored time must drop by more than 1 s and less than 2 s;
        // e.g. from 5900 it must land between 3901 and 4900.
        assertTrue(now > left - 2000 && now <= left - 1000);
    }

    @Test
    public void startWithoutATimeAsksForOne() {
        shadowOf(app).clearStartedServices();
        timer.getView().findViewById(R.id.fragment_timer_tvstartTimer).performClick();
        assertEquals("Please Set proper time", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertNull(shadowOf(app).getNextStartedService());
        assertFalse(timer.getView().findViewById(R.id.fragment_timer_tvPauseTimer).isEnabled());
    }

    private void openTimer() {
        activity.findViewById(R.id.activity_main_btnTimer).performClick();
        // Idling runs the pending fragment transaction, so the fragment can be looked up.
        idle(Duration.ZERO);
        timer = (TimerFragment) activity.getFragmentManager().findFragmentByTag(TimerFragment.class.getSimpleName());
        assertTrue(timer.isVisible());
    }

    /** What the user's scroll of the seconds picker does. */
    private void setSeconds(int seconds) {
        NumberPicker picker = timer.getView().findViewById(R.id.fragment_timer_npsec);
        int old = picker.getValue();
        picker.setValue(seconds);
        // NumberPicker.setValue does not notify its listener, so the fragment's onValueChange is
        // called by hand with the old and new values.
        timer.onValueChange(picker, old, seconds);
    }

    /**
     * Clicks the view that starts BoundService, then plays the system: creates the started service,
     * whose binder the fragment's bindService gets.
     */
    private ServiceController<BoundService> start(int button) {
        shadowOf(app).clearStartedServices();
        ServiceController<BoundService> service = Robolectric.buildService(BoundService.class);
        // Registering the binder before the click lets the fragment's bindService connect to this
        // service instance.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BoundService.class), service.get().onBind(null));
        timer.getView().findViewById(button).performClick();
        Intent started = shadowOf(app).getNextStartedService();
        assertNotNull("BoundService was not started", started);
        assertEquals(BoundService.class.getName(), started.getComponent().getClassName());
        // Created only after the click, in the order the system would start it.
        service.create();
        // Runs what the click and the create posted, such as the bind connection, before
        // returning.
        idle(Duration.ZERO);
        return service;
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void idle(Duration duration) {
        // idleFor advances the main looper's clock by the duration and runs each task that falls
        // due within it.
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }
}
