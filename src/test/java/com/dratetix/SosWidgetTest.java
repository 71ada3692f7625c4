/*
 * Robolectric tests that drive the SOS home-screen widget by clicking its image button, then
 * reading back its drawable, its enabled state, the SOS flags in the preferences, the scheduled
 * alarms, the started call and the paths TestServer recorded. Each test gets a fresh TestServer,
 * whose constructor points RestClient at its own port, and has the autocall setting on; tearDown
 * stops the server. tap drains the main looper after each click, so the click broadcast is handled
 * before any assertion.
 */
package com.dratetix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.ImageButton;

import com.dratetix.common.Const;
import com.dratetix.receiver.AlarmReceiver;
import com.dratetix.receiver.DisableListner;
import com.dratetix.receiver.HelpReceiver;
import com.dratetix.services.AudioHeadSetService;
import com.dratetix.widget.SOSWidget;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.util.List;

/**
 * The home-screen widget: its colour follows the SOS state, and a tap starts or cancels the SOS.
 */
public class SosWidgetTest extends AppTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Rebuilt in setUp for each test, so every test starts with no recorded requests and no
     * answers set.
     */
    private TestServer server;
    private ShadowAppWidgetManager widgets;

    @Before
    public void setUp() throws Exception {
        server = new TestServer();
        widgets = shadowOf(AppWidgetManager.getInstance(app));
        // commit() writes at once, so the setting is in place before any widget is created; the
        // pink-state tests expect an ACTION_CALL activity with it on.
        prefs().edit().putBoolean(Const.PREF_SETTING_AUTOCALL_SYNC, true).commit();
    }

    @After
    public void tearDown() {
        // Stopping also clears the server URL property, so no later test reaches this closed port.
        server.stop();
    }

    private ImageButton button(int id) {
        return widgets.getViewFor(id).findViewById(R.id.layout_widget_imgalert);
    }

    private int drawn(int id) {
        // Compares by drawable resource id, which is what the colour assertions use, e.g.
        // helpme_pink after a first tap.
        return shadowOf(button(id).getDrawable()).getCreatedFromResId();
    }

    /** A tap sends the button's click broadcast to WidgetBroadcast, which acts once connected. */
    private void tap(int id) {
        button(id).performClick();
        // The click goes out as a broadcast; idling runs its handling before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<ScheduledAlarm> alarms() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
    }

    @Test
    public void tapOnBlueStartsSosAndDrawsPink() {
        register();
        int id = widgets.createWidget(SOSWidget.class, R.layout.layout_widget);
        assertTrue(button(id).isEnabled());
        long start = System.currentTimeMillis();
        tap(id);
        long end = System.currentTimeMillis();

        assertEquals(R.drawable.helpme_pink, drawn(id));
        assertFalse(button(id).isEnabled());
        assertTrue(prefs().getBoolean(Const.PREF_ISPINKSTATE, false));
        assertNotNull(alarmFor(HelpReceiver.class));
        ScheduledAlarm unlock = alarmFor(DisableListner.class);
        // The unlock alarm must be due 12 s after the tap, bracketed by the clock read before and
        // after it: a tap between 1000 and 1005 ms must give a trigger time from 13000 to 13005.
        assertTrue(unlock.triggerAtTime >= start + 12000 && unlock.triggerAtTime <= end + 12000);
        Intent call = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:+447700900789", call.getDataString());
    }

    @Test
    public void lockEndDrawsGreenAndTapCancelsAtServer() throws Exception {
        register();
        // Without an answer, TestServer returns 500 for the cancel route.
        server.answer("cancel", TestServer.settings(true));
        int id = widgets.createWidget(SOSWidget.class, R.layout.layout_widget);
        tap(id);
        fire(DisableListner.class); // the 12-s lock ends and sets the 2-minute auto-cancel
        assertEquals(R.drawable.helpme_green, drawn(id));
        assertTrue(button(id).isEnabled());

        tap(id);
        assertEquals(R.drawable.helpme_blue, drawn(id));
        assertFalse(prefs().getBoolean(Const.PREF_ISGREENSTATE, true));
        assertNull("auto-cancel alarm cleared", alarmFor(AlarmReceiver.class));
        // The cancel call runs off the main thread, so this waits up to 10 s for its recorded
        // path.
        TestServer.idleUntil(() -> server.requests.contains("POST /cancel/1001/gcm-id/5f3c0a9e1b2d4c67/%2B44%407700900123"));
    }

    /** With no help screen live, the lock's end and the auto-cancel still move the SOS on. */
    @Test
    public void autoCancelWithTheAppClosedFreesTheTriggers() throws Exception {
        register();
        int id = widgets.createWidget(SOSWidget.class, R.layout.layout_widget);
        tap(id);
        fire(DisableListner.class);
        assertTrue(prefs().getBoolean(Const.PREF_ISGREENSTATE, false));
        // The auto-cancel fires with no activity running and must still return the widget to blue
        // and clear both flags.
        fire(AlarmReceiver.class);

        assertEquals(R.drawable.helpme_blue, drawn(id));
        assertTrue(button(id).isEnabled());
        assertFalse(prefs().getBoolean(Const.PREF_ISGREENSTATE, true));
        assertFalse(prefs().getBoolean(Const.PREF_ISPINKSTATE, true));
        // The headset service is started first so that the broadcast below reaches it; a new pink
        // state then shows the old SOS no longer blocks the triggers.
        Robolectric.buildService(AudioHeadSetService.class).create().startCommand(0, 1);
        app.sendBroadcast(new Intent("SERVICE_SOS_BOARDCAST")); // a headset press
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("a new SOS", prefs().getBoolean(Const.PREF_ISPINKSTATE, false));
    }

    /** Each tap is one start or one cancel however many widgets the home screen holds. */
    @Test
    public void tapsWithTwoWidgetsActOnce() {
        register();
        server.answer("cancel", TestServer.settings(true));
        int[] ids = widgets.createWidgets(SOSWidget.class, R.layout.layout_widget, 2);

        tap(ids[0]);
        for (int id : ids)
            assertEquals(R.drawable.helpme_pink, drawn(id));
        assertEquals(Intent.ACTION_CALL, shadowOf(app).getNextStartedActivity().getAction());
        // A second started activity would mean both widgets acted on one tap.
        assertNull("one call only", shadowOf(app).getNextStartedActivity());

        prefs().edit().putBoolean(Const.PREF_ISPINKSTATE, false).putBoolean(Const.PREF_ISGREENSTATE, true).commit(); // the lock has ended
        tap(ids[1]);
        for (int id : ids)
            assertEquals(R.drawable.helpme_blue, drawn(id));
        assertFalse("no new SOS", prefs().getBoolean(Const.PREF_ISPINKSTATE, false));
        assertNull("no new call", shadowOf(app).getNextStartedActivity());
        TestServer.idleUntil(() -> server.requests.stream().anyMatch(r -> r.startsWith("POST /cancel/")));
        // After the first cancel arrives, one more idle gives a second cancel a chance to be
        // recorded before the count must be exactly one.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, server.requests.stream().filter(r -> r.startsWith("POST /cancel/")).count());
    }

    @Test
    public void unregisteredTapChangesNothing() {
        // There is no register() call here, so the tap meets an unregistered app.
        int id = widgets.createWidget(SOSWidget.class, R.layout.layout_widget);
        tap(id);
        assertEquals(R.drawable.helpme_blue, drawn(id));
        assertTrue(button(id).isEnabled());
        assertFalse(prefs().getBoolean(Const.PREF_ISPINKSTATE, false));
        assertTrue(alarms().isEmpty());
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
