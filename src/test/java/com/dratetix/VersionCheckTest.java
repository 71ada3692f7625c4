package com.dratetix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.widget.TextView;

import com.dratetix.views.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/**
 * The dialogs MainActivity opens with: the watch information on the first start, then the
 * update notice when the server knows a newer version than the app's versionCode 1.
 */
public class VersionCheckTest extends AppTest {

    private TestServer server;

    @Before
    public void startServer() throws Exception {
        server = new TestServer().answer("utility", "{\"data\":{\"success\":true,\"versioncode\":2}}");
        register();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void firstStartShowsWearInfoAndItsOkChecksTheVersion() {
        prefs().edit().remove("PREF_SHOWWEARINFO").commit();
        Robolectric.buildActivity(MainActivity.class).setup();
        Dialog wearInfo = ShadowDialog.getLatestDialog();
        assertEquals(text(R.string.alert_wear_info), message(wearInfo));
        assertTrue(server.requests.isEmpty());

        wearInfo.findViewById(R.id.dialog_setting_btnBack).performClick();
        assertFalse(wearInfo.isShowing());
        assertFalse(prefs().getBoolean("PREF_SHOWWEARINFO", true));
        TestServer.idleUntil(() -> ShadowDialog.getLatestDialog() != wearInfo);
        assertEquals(text(R.string.alert_version_update), message(ShadowDialog.getLatestDialog()));
    }

    @Test
    public void newerVersionIsAnnouncedOnce() {
        Robolectric.buildActivity(MainActivity.class).setup();
        TestServer.idleUntil(() -> ShadowDialog.getLatestDialog() != null);
        Dialog update = ShadowDialog.getLatestDialog();
        assertTrue(update.isShowing());
        assertEquals(text(R.string.alert_version_update), message(update));

        // A second start of the main screen in the same run asks again but shows nothing.
        Robolectric.buildActivity(MainActivity.class).setup();
        TestServer.idleUntil(() -> server.requests.size() == 2 && !retrofitBusy());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(update, ShadowDialog.getLatestDialog());
    }

    private static String text(int id) {
        return SosApplication.getInstance().getString(id);
    }

    private static String message(Dialog dialog) {
        return ((TextView) dialog.findViewById(R.id.dialog_setting_tvmessage)).getText().toString();
    }

    /**
     * Retrofit 1.9 names its request thread "Retrofit-<path>" until the answer is read, then
     * posts the callback to the main looper.
     */
    private static boolean retrofitBusy() {
        return Thread.getAllStackTraces().keySet().stream()
                .anyMatch(t -> t.getName().startsWith("Retrofit-") && !t.getName().equals("Retrofit-Idle"));
    }
}
