/*
 * Drives MainActivity for a registered user, with check-in sync on and the note "At home", against
 * a TestServer made for each test. holdCheckIn presses the check-in bar and advances the main
 * looper three seconds without releasing. The tests then read the check-in requests the server
 * recorded, the latest toast and the last SMS. An online success sends one request and no SMS. No
 * network, a refusal, an error answer, or a call that fails after the activity is destroyed each
 * end in the same SMS to the emergency contact. The note dialog's counter, its empty-text refusal
 * and its Save and Send path are checked too.
 */
package com.dratetix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.location.Location;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.SmsManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.dratetix.views.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSmsManager.TextSmsParams;
import org.robolectric.shadows.ShadowToast;

import java.net.ServerSocket;
import java.time.Duration;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Check-in from the help screen: a 3-second hold on the check-in bar tells the server (or texts
 * the emergency contact) where the user is, with the saved note.
 */
public class CheckInTest extends AppTest {

    /**
     * The contact and the location are percent-encoded in the path: "+44@7700900123" becomes
     * %2B44%407700900123 and "51.5,-0.12" becomes 51.5%2C-0.12. The tests append the note, with
     * spaces as %20.
     */
    private static final String REQUEST = "GET /checkin/1001/gcm-id/5f3c0a9e1b2d4c67/%2B44%407700900123/51.5%2C-0.12/";
    /**
     * The text carries the saved PREF_LOCATION value and not the note.
     */
    private static final String OFFLINE_SMS = "Check-in from my phone. Location: 51.5,-0.12";

    private TestServer server;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void openHelpScreen() throws Exception {
        server = new TestServer();
        register();
        // The 7-character note is what the dialog counter later shows as 7/140.
        prefs().edit().putBoolean("PREF_SETTING_CHECKIN_SYNC", true)
                .putString("PREF_CHECKIN_MESSAGE", "At home").commit();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // Runs work the activity posted during setup before the check-in bar is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.findViewById(R.id.fragment_alert_llcheckIn).isShown());
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void holdingCheckInSendsTheLocationAndNote() {
        server.answer("checkin", TestServer.settings(true));
        Location location = new Location("gps");
        location.setLatitude(51.5);
        location.setLongitude(-0.12);
        // No PREF_LOCATION is saved in this test, so the 51.5,-0.12 in the request comes from this
        // fix.
        activity.onLocationChanged(location);

        holdCheckIn();
        // The answer comes back off the main thread, so the looper is idled until the success
        // toast appears.
        TestServer.idleUntil(() -> ShadowToast.getLatestToast() != null);
        assertEquals(List.of(REQUEST + "At%20home"), checkIns());
        assertEquals(activity.getString(R.string.checkin_press_success), ShadowToast.getTextOfLatestToast());
        assertNull(lastSms());
    }

    @Test
    public void offlineCheckInTextsTheSavedLocationToTheContact() {
        prefs().edit().putString("PREF_LOCATION", "51.5,-0.12").commit();
        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the app text the contact straight away, without a request.
        shadowOf(connectivity).setActiveNetworkInfo(null);

        holdCheckIn();
        assertEquals("+447700900456", lastSms().getDestinationAddress());
        assertEquals(OFFLINE_SMS, lastSms().getText());
        assertTrue(checkIns().isEmpty());
    }

    @Test
    public void refusedCheckInIsTexted() {
        prefs().edit().putString("PREF_LOCATION", "51.5,-0.12").commit();
        // A refusal from the server falls back to the SMS just as an error does.
        server.answer("checkin", TestServer.settings(false));
        holdCheckIn();
        TestServer.idleUntil(() -> lastSms() != null);
        assertEquals("+447700900456", lastSms().getDestinationAddress());
        assertEquals(OFFLINE_SMS, lastSms().getText());
    }

    @Test
    public void failedCheckInIsTexted() {
        prefs().edit().putString("PREF_LOCATION", "51.5,-0.12").commit();
        holdCheckIn(); // no answer set: the server replies 500
        TestServer.idleUntil(() -> lastSms() != null);
        assertEquals(OFFLINE_SMS, lastSms().getText());
    }

    @Test
    public void checkInFailingAfterTheAppIsLeftIsStillTexted() throws Exception {
        prefs().edit().putString("PREF_LOCATION", "51.5,-0.12").commit();
        // The check-in starts while the silent socket is open, and the activity is destroyed
        // before the block closes that socket. The SMS that follows is therefore sent after the
        // activity is gone.
        try (ServerSocket silent = TestServer.silent()) {
            holdCheckIn();
            controller.pause().stop().destroy();
        }
        TestServer.idleUntil(() -> lastSms() != null);
        assertEquals(OFFLINE_SMS, lastSms().getText());
    }

    @Test
    public void releasingBeforeThreeSecondsSendsNothing() {
        prefs().edit().putString("PREF_LOCATION", "51.5,-0.12").commit();
        View checkIn = activity.findViewById(R.id.fragment_alert_tvcheckIn);
        checkIn.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN));
        // Two seconds down and then up stays under the three-second hold; the five idle seconds
        // afterwards give any pending send time to run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        checkIn.dispatchTouchEvent(touch(MotionEvent.ACTION_UP));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertTrue(checkIns().isEmpty());
        assertNull(lastSms());
    }

    @Test
    public void emptyNoteIsNotSaved() {
        Dialog dialog = openNoteDialog();
        TextView count = dialog.findViewById(R.id.dialog_note_tvCount);
        // The counter shows the saved note's length out of 140: "At home" gives 7, and clearing
        // the field gives 0.
        assertEquals("7/140", count.getText().toString());
        ((EditText) dialog.findViewById(R.id.dialog_note_et_message)).setText("");
        assertEquals("0/140", count.getText().toString());

        // Saving empty text shows an alert, keeps "At home" and leaves the dialog open.
        dialog.findViewById(R.id.dialog_note_tvSave).performClick();
        assertEquals(activity.getString(R.string.alert_enter_valid_text), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals("At home", prefs().getString("PREF_CHECKIN_MESSAGE", null));
        assertTrue(dialog.isShowing());
    }

    @Test
    public void saveAndSendSavesTheNoteAndChecksIn() {
        prefs().edit().putString("PREF_LOCATION", "51.5,-0.12").commit();
        server.answer("checkin", TestServer.settings(true));
        Dialog dialog = openNoteDialog();
        ((EditText) dialog.findViewById(R.id.dialog_note_et_message)).setText("On my way");
        // Save and Send stores the new note, closes the dialog and checks in with it, so the path
        // ends in On%20my%20way.
        dialog.findViewById(R.id.dialog_note_tvSaveSend).performClick();

        assertEquals("On my way", prefs().getString("PREF_CHECKIN_MESSAGE", null));
        assertFalse(dialog.isShowing());
        TestServer.idleUntil(() -> ShadowToast.getLatestToast() != null);
        assertEquals(List.of(REQUEST + "On%20my%20way"), checkIns());
    }

    private Dialog openNoteDialog() {
        activity.findViewById(R.id.fragment_alert_tvNote).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    private void holdCheckIn() {
        activity.findViewById(R.id.fragment_alert_tvcheckIn).dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN));
        // Exactly the three-second hold, never released; a test that needs a release dispatches it
        // itself.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
    }

    private static MotionEvent touch(int action) {
        // Down time and event time both take the current uptime, which the looper's clock advances
        // from here, so the hold is measured from this moment.
        long now = SystemClock.uptimeMillis();
        return MotionEvent.obtain(now, now, action, 10, 10, 0);
    }

    private List<String> checkIns() {
        // Only check-in lines count, so other requests the screen makes do not break the empty
        // checks.
        return server.requests.stream().filter(r -> r.startsWith("GET /checkin/")).collect(Collectors.toList());
    }

    private static TextSmsParams lastSms() {
        // Holds only the last SMS. AppTest clears it before each test, so null means none was sent
        // in this test.
        return shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
    }
}
