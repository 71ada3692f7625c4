/*
 * Checks the notification tab of MainActivity for a registered user. One test finds the empty
 * message on a fresh install. Another opens Settings and then the tab, and holds the help image's
 * spot for three seconds to show nothing is sent. A third posts two alerts through
 * Utils.sendAlertnotification, opens MainActivity with the tapped notification's intent and reads
 * the rows. before and after bracket the sending, so assertRow can accept either formatted time.
 */
package com.dratetix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dratetix.common.Utils;
import com.dratetix.fragments.NotificationFragment;
import com.dratetix.views.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/**
 * The notification list: alerts recorded by Utils.sendAlertnotification, newest first.
 */
public class NotificationListTest extends AppTest {

    /**
     * Wall-clock times taken just before and just after the two alerts are sent.
     */
    private long before, after;

    @Before
    public void registered() {
        register();
    }

    @Test
    public void noAlertsShowTheEmptyMessage() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // clickTab waits past the tabs' one-second guard before clicking.
        RegistrationTest.clickTab(main, R.id.activity_main_btnNoitification);
        View list = fragmentView(main);
        // With no alerts, the empty message shows and the list is gone.
        assertEquals(View.VISIBLE, list.findViewById(R.id.fragment_notification_tvNotificationempty).getVisibility());
        assertEquals(View.GONE, list.findViewById(R.id.fragment_notification_lvnotification).getVisibility());
    }

    /** The Alerts page opened from Settings lies over the help screen; a hold on it sends nothing. */
    @Test
    public void holdOnTheEmptyAlertsPageSendsNothing() {
        shadowOf(SosApplication.getInstance()).grantPermissions(Manifest.permission.BLUETOOTH); // install-time, for Settings
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        RegistrationTest.clickTab(main, R.id.activity_main_btnSetting);
        // Opening Settings first and then Alerts gives the layering described above.
        RegistrationTest.clickTab(main, R.id.activity_main_btnNoitification);
        fragmentView(main);
        View help = main.findViewById(R.id.fragment_alert_imgalert);
        assertTrue(help.isShown());
        // Finds the centre of the help image in window coordinates and sends the down event to the
        // decor view. The touch therefore reaches whichever view lies on top at that point, not
        // the image directly.
        int[] at = new int[2];
        help.getLocationInWindow(at);
        main.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN,
                at[0] + help.getWidth() / 2f, at[1] + help.getHeight() / 2f, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // No pink state and no started activity show that the hold did not reach the help image.
        assertFalse(prefs().getBoolean("PREF_ISPINKSTATE", false));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void tappedAlertOpensTheListNewestFirst() {
        Context context = SosApplication.getInstance();
        before = System.currentTimeMillis();
        Utils.sendAlertnotification(context, "First alert");
        Utils.sendAlertnotification(context, "Second alert");
        after = System.currentTimeMillis();

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Picks the posted notification by its text rather than by its place in
        // getAllNotifications.
        Notification posted = shadowOf(manager).getAllNotifications().stream()
                .filter(n -> "Second alert".equals(shadowOf(n).getContentText().toString())).findFirst().get();
        Intent tap = shadowOf(posted.contentIntent).getSavedIntent();
        // The tap intent carries ISFROMNOTIFICATION; the next assertions show MainActivity then
        // selects the notification tab.
        assertTrue(tap.getBooleanExtra("ISFROMNOTIFICATION", false));

        MainActivity main = Robolectric.buildActivity(MainActivity.class, tap).setup().get();
        assertTrue(main.findViewById(R.id.activity_main_btnNoitification).isSelected());
        ListView list = fragmentView(main).findViewById(R.id.fragment_notification_lvnotification);
        // Two rows, with the later alert at index 0.
        assertEquals(2, list.getChildCount());
        assertRow(list.getChildAt(0), "Second alert");
        assertRow(list.getChildAt(1), "First alert");
    }

    private static View fragmentView(MainActivity main) {
        // The fragment is found by its simple class name used as tag, and must be visible before
        // its rows are read.
        NotificationFragment fragment = (NotificationFragment) main.getFragmentManager().findFragmentByTag(NotificationFragment.class.getSimpleName());
        assertTrue(fragment.isVisible());
        return fragment.getView();
    }

    private void assertRow(View row, String title) {
        assertEquals(title, ((TextView) row.findViewById(R.id.row_fragment_notification_tvTitle)).getText().toString());
        // The alerts carry the wall-clock time, which may pass a minute while they are sent.
        String time = ((TextView) row.findViewById(R.id.row_fragment_notification_tvdatetime)).getText().toString();
        // If sending crossed a minute, the row may show either the time before or the time after;
        // one of the two must match.
        assertTrue(time, time.equals(Utils.getNotificationDateTime(before)) || time.equals(Utils.getNotificationDateTime(after)));
    }
}
