/*
 * Robolectric tests that start an SOS without the help button: from a spoken phrase, a volume key,
 * a headset or media button, a Bluetooth-free power-menu long press, and a media-session press.
 * Each test begins registered, then writes any setting it needs into the shared preferences before
 * it builds the activity or service. It then feeds in the input and advances the main looper.
 * Results are read back through the PREF_ISPINKSTATE flag, the broadcast actions the application
 * sent, and the alarm scheduled for HelpReceiver.
 */
package com.dratetix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.media.session.MediaSession;
import android.media.session.MediaSessionManager.RemoteUserInfo;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.speech.SpeechRecognizer;
import android.telephony.SmsManager;
import android.view.KeyEvent;

import com.dratetix.receiver.DisableListner;
import com.dratetix.receiver.HelpReceiver;
import com.dratetix.receiver.MediaButtonReceiver;
import com.dratetix.services.AudioHeadSetService;
import com.dratetix.services.BoundService;
import com.dratetix.services.PowerButtonLongPressService;
import com.dratetix.views.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

/**
 * The SOS raised without the help button: voice phrase, volume key, headset button, media button
 * and a long press of the power button.
 */
public class RemoteTriggerTest extends AppTest {

    private Application app;

    @Before
    public void registered() {
        // Kept so the shadow application can grant permissions and report sent broadcasts.
        app = RuntimeEnvironment.getApplication();
        // register() from AppTest runs before every test, so each trigger here is checked only in
        // the registered state.
        register();
    }

    private static boolean pink() {
        // The pink flag is the marker these tests use for an SOS that has started; the false
        // default makes a missing key count as not started.
        return prefs().getBoolean("PREF_ISPINKSTATE", false);
    }

    private MainActivity mainActivity() {
        // setup() takes the activity through create, start and resume; idle() then runs whatever
        // those steps posted to the main looper.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return activity;
    }

    private static void speak(String phrase) {
        Bundle results = new Bundle();
        // The phrase is put second, behind a non-matching "hello". The spoken-phrase test
        // therefore passes only if matching looks past the first candidate.
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList("hello", phrase)));
        // Fails with a null pointer if the activity created no recognizer.
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(results);
    }

    private ArrayList<String> broadcastActions() {
        ArrayList<String> actions = new ArrayList<>();
        // The list holds every broadcast sent since the test began, in order, so callers check
        // with contains or frequency rather than position.
        for (Intent intent : shadowOf(app).getBroadcastIntents())
            actions.add(intent.getAction());
        return actions;
    }

    @Test
    public void spokenPhraseStartsTheSos() {
        // commit() writes synchronously, so the switch is stored before MainActivity is built on
        // the next line.
        prefs().edit().putBoolean("PREF_SETTING_VOICE_RECOGNIZATION", true).commit();
        mainActivity();
        // Two seconds of looper time pass before the recognizer is checked; the switched-off test
        // waits three, so a late start would also be caught there.
        idleFor(2);
        assertNotNull(shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).getLastRecognizerIntent());

        // "help me" is only the start of the default phrase "help me sos", so no SOS follows; the
        // full phrase in mixed case below does start one.
        speak("help me");
        assertFalse(pink());

        speak("Help me SOS");
        assertTrue(pink());
    }

    @Test
    public void voiceSwitchOffDoesNotListen() {
        mainActivity();
        idleFor(3);
        // A null last intent means listening never started while the voice switch was off.
        assertNull(shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).getLastRecognizerIntent());
    }

    @Test
    public void volumeUpStartsTheSosWithTheRemoteTriggerOn() {
        prefs().edit().putBoolean("PREF_SETTING_REMOTE_TRIGGER_SYNC", true).commit();
        MainActivity activity = mainActivity();

        // A true return means the activity consumed the key.
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
        assertTrue(pink());
    }

    @Test
    public void volumeUpIsIgnoredWithTheRemoteTriggerOff() {
        MainActivity activity = mainActivity();

        // The return value is not checked here; only the absence of an SOS matters.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        assertFalse(pink());
    }

    @Test
    public void headsetButtonStartsTheSosWithMainActivityAway() {
        prefs().edit().putBoolean("PREF_SETTING_REMOTE_TRIGGER_SYNC", true).commit();
        // startCommand(0, 1) delivers a start with flags 0 and start id 1.
        AudioHeadSetService service = Robolectric.buildService(AudioHeadSetService.class).create().startCommand(0, 1).get();
        // A phone's uptime is long past the service's 1-second press guard. The service
        // triggers once it has the location permission that the app declares.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The permission is granted after the service starts, and two seconds are idled before any
        // press.
        idleFor(2);

        // The press is followed by 1 s, then 2 s more. The SOS is still off after 1 s and on after
        // 3 s, so it starts between those two points.
        pressHeadset(service);
        idleFor(1);
        assertFalse(pink());

        idleFor(2);
        assertTrue(pink());
        // The message names the method expected to have scheduled the HelpReceiver alarm.
        assertNotNull("help alarm set, as TriggerSOS.callForStartSOS does", alarmFor(HelpReceiver.class));
    }

    /** The system hands a headset press to the service's media session. */
    private static void pressHeadset(AudioHeadSetService service) {
        // The private field name "session" is read by reflection, so renaming it in the service
        // breaks this helper.
        MediaSession session = ReflectionHelpers.getField(service, "session");
        Intent press = new Intent(Intent.ACTION_MEDIA_BUTTON)
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK));
        // dispatchMediaButton is a hidden MediaSession method, so it is called reflectively. The
        // caller is given as the package com.android.systemui with pid 1 and uid 1000.
        ReflectionHelpers.callInstanceMethod(session, "dispatchMediaButton",
                ClassParameter.from(RemoteUserInfo.class, new RemoteUserInfo("com.android.systemui", 1, 1000)),
                ClassParameter.from(Intent.class, press));
    }

    /** The task is swiped away and the service ends before the restart it sets comes. */
    @Test
    public void headsetServiceEndsCleanlyAfterItsTaskAndTakesNoMorePresses() {
        prefs().edit().putBoolean("PREF_SETTING_REMOTE_TRIGGER_SYNC", true).commit();
        ServiceController<AudioHeadSetService> controller = Robolectric.buildService(AudioHeadSetService.class).create().startCommand(0, 1);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        idleFor(2);

        // onTaskRemoved runs first, then destroy, the same order the system follows when the task
        // is swiped away.
        controller.get().onTaskRemoved(new Intent());
        controller.destroy();
        // The press reaches the destroyed service's session. Three idled seconds are longer than
        // the delay in the test above, yet no SOS may follow.
        pressHeadset(controller.get());
        idleFor(3);
        assertFalse(pink());
    }

    @Test
    public void headsetServiceStopsAnActiveSos() {
        // Setting the green flag directly stands for an SOS that is already active.
        prefs().edit().putBoolean("PREF_ISGREENSTATE", true).commit();
        Robolectric.buildService(AudioHeadSetService.class).create().startCommand(0, 1);
        // A null active network puts the app offline, so the stop is expected to go out by SMS.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);

        // The action is spelled exactly as the app's broadcast spells it, including "BOARDCAST".
        app.sendBroadcast(new Intent("SERVICE_SOS_BOARDCAST"));
        idle();
        assertFalse(prefs().getBoolean("PREF_ISGREENSTATE", true));
        assertFalse(pink());
        // The offline stop is texted to the number every SMS test in these files expects.
        assertEquals("+447700900456", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getDestinationAddress());
    }

    /** The system hands a media-button press to the manifest's MediaButtonReceiver. */
    private void pressMediaButton(int action) {
        // The receiver is called directly with a new instance, the same way the system would
        // deliver the press.
        new MediaButtonReceiver().onReceive(app, new Intent(Intent.ACTION_MEDIA_BUTTON)
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(action, KeyEvent.KEYCODE_HEADSETHOOK)));
        idle();
    }

    @Test
    public void mediaButtonGoesThroughTheHeadsetServiceWithMainActivityAway() {
        Robolectric.buildService(AudioHeadSetService.class).create().startCommand(0, 1);

        // A key-up press alone sends no SOS broadcast; only the key-down press below does.
        pressMediaButton(KeyEvent.ACTION_UP);
        assertFalse(broadcastActions().contains("SERVICE_SOS_BOARDCAST"));

        pressMediaButton(KeyEvent.ACTION_DOWN);
        // With no activity in front, the press is routed as SERVICE_SOS_BOARDCAST to the headset
        // service.
        assertTrue(broadcastActions().contains("SERVICE_SOS_BOARDCAST"));
        assertTrue(pink());
        assertNotNull("help alarm set, as TriggerSOS.callForStartSOS does", alarmFor(HelpReceiver.class));
    }

    @Test
    public void mediaButtonGoesToTheHelpScreenWithMainActivityInFront() {
        mainActivity();

        pressMediaButton(KeyEvent.ACTION_DOWN);
        // With MainActivity in front, the same press goes out as SOS_TRIGGER instead.
        assertTrue(broadcastActions().contains("SOS_TRIGGER"));
        assertTrue(pink());
    }

    /** What the system broadcasts when a key closes its dialogs: "globalactions" for the power menu. */
    private void closeSystemDialogs(String reason) {
        // The "reason" extra carries the system's reason for closing its dialogs.
        app.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", reason));
        idle();
    }

    @Test
    public void powerButtonLongPressStartsTheSos() {
        Robolectric.buildService(PowerButtonLongPressService.class).create();
        idle();

        // A home-key close is not a long press and must leave the SOS off.
        closeSystemDialogs("homekey");
        assertFalse(pink());

        closeSystemDialogs("globalactions");
        assertTrue(pink());
        assertNotNull("help alarm set, as TriggerSOS.callForStartSOS does", alarmFor(HelpReceiver.class));
    }

    /** The safety timer runs out within the 12-s lock; the next long press stops the SOS for good. */
    @Test
    public void stopWithinTheLockAlsoDropsItsUnlockAlarm() {
        Robolectric.buildService(PowerButtonLongPressService.class).create();
        closeSystemDialogs("globalactions");
        // A given time of 1000, together with the BoundService created next, turns the SOS green
        // within the two idled seconds, still inside the 12-second lock.
        SosApplication.getInstance().setGiventime(1000);
        Robolectric.buildService(BoundService.class).create();
        idleFor(2);
        assertTrue(prefs().getBoolean("PREF_ISGREENSTATE", false));

        closeSystemDialogs("globalactions");
        // A second long press while green clears the green flag.
        assertFalse(prefs().getBoolean("PREF_ISGREENSTATE", true));
        // The DisableListner alarm from the first press must be gone too, or its later firing
        // would turn the SOS green again.
        assertNull("its end would turn the SOS green again", alarmFor(DisableListner.class));
    }

    @Test
    public void powerButtonLongPressGoesToTheHelpScreenWithMainActivityInFront() {
        mainActivity();
        Robolectric.buildService(PowerButtonLongPressService.class).create();

        closeSystemDialogs("globalactions");
        // frequency == 1 requires one long press to send SOS_TRIGGER exactly once, not once from
        // the activity and again from the service.
        assertEquals(1, Collections.frequency(broadcastActions(), "SOS_TRIGGER"));
        assertTrue(pink());
    }
}
