/*
 * Robolectric tests for the settings tab, the Bluetooth screen and the Bluetooth remote-trigger
 * services. Settings tests open MainActivity on the settings tab, click switches, dialogs and list
 * rows, then check the stored preferences, the database, started or stopped services and the last
 * broadcast. Bluetooth tests use shadow adapters and devices built from one fixed address. They
 * send BLECONNECT or scan callbacks and observe the GATT connections, sockets or broadcasts that
 * follow. Every test grants the Bluetooth permissions and registers before it runs.
 */
package com.dratetix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.dratetix.fragments.SettingFragment;
import com.dratetix.services.AudioHeadSetService;
import com.dratetix.services.BluetoothConnectService;
import com.dratetix.services.BluetoothLEService;
import com.dratetix.services.BluetoothStateService;
import com.dratetix.views.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * The settings screen's switches and voice phrase, the Bluetooth screen, and the Bluetooth LE
 * remote trigger.
 */
public class SettingsBluetoothTest extends AppTest {

    /**
     * One address shared by the bonded, discovered, saved and GATT-connected devices, so results
     * can be matched back to it.
     */
    private static final String ADDRESS = "00:11:22:AA:BB:CC";

    private Application app;

    @Before
    public void registered() {
        app = RuntimeEnvironment.getApplication();
        // The manifest's install-time BLUETOOTH permissions, and SDK 35's runtime ones.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        // register() runs after the grants, so registration already sees the Bluetooth
        // permissions.
        register();
    }

    private Intent lastBroadcast() {
        List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
        // Throws if nothing has been broadcast, because the index becomes -1.
        return broadcasts.get(broadcasts.size() - 1);
    }

    /** MainActivity with the settings tab clicked, past the tabs' 1-second click guard. */
    private MainActivity openSettings() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // clickTab is shared with RegistrationTest and waits out the tabs' click guard before
        // clicking.
        RegistrationTest.clickTab(activity, R.id.activity_main_btnSetting);
        return activity;
    }

    private static SwitchCompat switchOf(MainActivity activity, int id) {
        return activity.findViewById(id);
    }

    private List<String> services(boolean started) {
        List<String> names = new ArrayList<>();
        Intent intent;
        // Each getNext call removes the intent it returns, so one call drains the started or
        // stopped queue completely; a later call sees only newer entries.
        while ((intent = started ? shadowOf(app).getNextStartedService() : shadowOf(app).getNextStoppedService()) != null)
            names.add(intent.getComponent().getClassName());
        return names;
    }

    private static String text(RecyclerView list, int row, int id) {
        // getChildAt counts only laid-out rows, so row indexes match what is on screen.
        return ((TextView) list.getChildAt(row).findViewById(id)).getText().toString();
    }

    @Test
    public void switchesAreStoredAndShownAgain() {
        // ids[i] and keys[i] pair each switch with its preference key; both arrays must keep the
        // same order and length.
        int[] ids = {R.id.fragment_setting_scautocallSync, R.id.fragment_setting_sccheckInSync, R.id.fragment_setting_sctimerSync,
                R.id.fragment_setting_scdisablelock, R.id.fragment_setting_sc_voicerecognization, R.id.fragment_setting_scPowerButton};
        String[] keys = {"PREF_SETTING_AUTOCALL_SYNC", "PREF_SETTING_CHECKIN_SYNC", "PREF_SETTING_TIMER_SYNC",
                "PREF_SETTING_DISABLE_LOCK_SYNC", "PREF_SETTING_VOICE_RECOGNIZATION", "PREF_SETTING_POWER_BUTTON"};
        MainActivity activity = openSettings();
        for (int i = 0; i < ids.length; i++) {
            // Each switch starts unchecked and is stored as true after a single click; the key is
            // the assertion message, so a failure names the switch.
            assertFalse(keys[i], switchOf(activity, ids[i]).isChecked());
            switchOf(activity, ids[i]).performClick();
            assertTrue(keys[i], prefs().getBoolean(keys[i], false));
        }

        // A second activity must show every stored value as checked, which proves the switches are
        // read back from the preferences.
        MainActivity again = openSettings();
        for (int i = 0; i < ids.length; i++)
            assertTrue(keys[i], switchOf(again, ids[i]).isChecked());
    }

    @Test
    public void settingsOpenAndCloseOnAPhoneWithoutBluetooth() {
        // Bluetooth reported as unsupported; the settings tab must still show and then close when
        // Home is clicked.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        MainActivity activity = openSettings();
        assertTrue(switchOf(activity, R.id.fragment_setting_scautocallSync).isShown());
        RegistrationTest.clickTab(activity, R.id.activity_main_btnHome);
        // The fragment tag is the fragment's simple class name.
        assertNull(activity.getFragmentManager().findFragmentByTag(SettingFragment.class.getSimpleName()));
    }

    @Test
    public void remoteTriggerSwitchStartsAndStopsTheTriggerServices() {
        SwitchCompat remote = switchOf(openSettings(), R.id.fragment_setting_scRemoteTrigger);
        // Drains the services started while settings opened, so the check below sees only those
        // the switch starts.
        services(true);

        remote.performClick();
        assertTrue(prefs().getBoolean("PREF_SETTING_REMOTE_TRIGGER_SYNC", false));
        // Turning the switch on must start both BluetoothConnectService and AudioHeadSetService;
        // containsAll allows other services to start as well.
        assertTrue(services(true).containsAll(List.of(BluetoothConnectService.class.getName(), AudioHeadSetService.class.getName())));

        remote.performClick();
        assertFalse(prefs().getBoolean("PREF_SETTING_REMOTE_TRIGGER_SYNC", true));
        // Turning it off must stop the same two services.
        assertTrue(services(false).containsAll(List.of(BluetoothConnectService.class.getName(), AudioHeadSetService.class.getName())));
    }

    @Test
    public void voicePhraseIsChangedButNotEmptied() {
        openSettings().findViewById(R.id.fragment_setting_tv_change_voice_text).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText phrase = dialog.findViewById(R.id.dialog_change_voice_text_et_text);
        // The dialog opens with the default phrase "help me sos".
        assertEquals("help me sos", phrase.getText().toString());

        phrase.setText("");
        dialog.findViewById(R.id.dialog_change_voice_text_btnSave).performClick();
        // An empty phrase is not stored; the key stays absent.
        assertNull(prefs().getString("PREF_PREDEFINE_VOICE_TEXT", null));
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        // An alert is shown, and the phrase dialog stays open so it can be corrected.
        assertTrue(dialog.isShowing());

        phrase.setText("call for help");
        dialog.findViewById(R.id.dialog_change_voice_text_btnSave).performClick();
        assertEquals("call for help", prefs().getString("PREF_PREDEFINE_VOICE_TEXT", null));
        // A non-empty phrase is saved and closes the dialog.
        assertFalse(dialog.isShowing());
    }

    @Test
    public void bondedDeviceIsListedAndSavedOnConnect() {
        BluetoothDevice bonded = ShadowBluetoothDevice.newInstance(ADDRESS);
        shadowOf(bonded).setName("SOS button");
        // The adapter reports this one device as bonded.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(bonded));
        MainActivity activity = openSettings();

        activity.findViewById(R.id.fragment_setting_img_bluetooth).performClick();
        idle();
        // Opening the Bluetooth screen makes the back arrow visible.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.activity_main_imgback).getVisibility());
        RecyclerView paired = activity.findViewById(R.id.fragment_bluetooth_rvPaired);
        assertEquals(1, paired.getChildCount());
        assertEquals("SOS button", text(paired, 0, R.id.row_item_view_tv_name));
        // A bonded device's row action reads "CONNECT".
        assertEquals("CONNECT", text(paired, 0, R.id.row_item_view_tv_unpair));

        paired.getChildAt(0).findViewById(R.id.row_item_view_tv_unpair).performClick();
        // Connecting saves the address in the database and then broadcasts BLECONNECT carrying the
        // address.
        assertTrue(SosApplication.getInstance().getDatabaseHelper().isContain(ADDRESS));
        Intent connect = lastBroadcast();
        assertEquals("BLECONNECT", connect.getAction());
        assertEquals(ADDRESS, connect.getStringExtra("BLEADDRESS"));
    }

    @Test
    public void discoveredDeviceIsOfferedForPairing() {
        MainActivity activity = openSettings();
        activity.findViewById(R.id.fragment_setting_img_bluetooth).performClick();
        idle();
        // Opening the Bluetooth screen starts discovery.
        assertTrue(BluetoothAdapter.getDefaultAdapter().isDiscovering());

        BluetoothDevice found = ShadowBluetoothDevice.newInstance(ADDRESS);
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, found));
        // The same device is found twice on purpose; the available list must still hold one row.
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, found));
        idle();
        RecyclerView available = activity.findViewById(R.id.fragment_bluetooth_rvAvailable);
        assertEquals(1, available.getChildCount());
        assertEquals(ADDRESS, text(available, 0, R.id.row_item_view_tv_name));
        // A device that is not bonded shows its address as its name, and its action reads "PAIR".
        assertEquals("PAIR", text(available, 0, R.id.row_item_view_tv_unpair));
    }

    /** The GATT connections BluetoothLEService has opened to the trigger, after a BLECONNECT. */
    private List<BluetoothGatt> connectBle() {
        app.sendBroadcast(new Intent("BLECONNECT").putExtra("BLEADDRESS", ADDRESS));
        idle();
        // GATT connections are read from the shadow device with this address.
        return shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS)).getBluetoothGatts();
    }

    @Test
    public void bleNotificationBecomesTheTriggerBroadcast() {
        Robolectric.buildService(BluetoothLEService.class).create();
        // Two BLECONNECT broadcasts for the same address must leave exactly one GATT connection.
        connectBle();
        List<BluetoothGatt> gatts = connectBle();
        assertEquals(1, gatts.size());
        BluetoothGatt gatt = gatts.get(0);
        // The characteristic has a random UUID, so the trigger fires on any notifying
        // characteristic.
        BluetoothGattCharacteristic button = new BluetoothGattCharacteristic(UUID.randomUUID(),
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);

        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, button, new byte[]{1});
        // While no activity is resumed, a notification becomes SERVICE_SOS_BOARDCAST.
        assertEquals("SERVICE_SOS_BOARDCAST", lastBroadcast().getAction());

        // Once the app is marked as resumed, the same notification becomes SOS_TRIGGER.
        SosApplication.activityResumed();
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, button, new byte[]{1});
        assertEquals("SOS_TRIGGER", lastBroadcast().getAction());
    }

    @Test
    public void bleTriggerIsSubscribedOnConnectAndReconnectedAfterALoss() {
        Robolectric.buildService(BluetoothLEService.class).create();
        BluetoothGatt gatt = connectBle().get(0);
        BluetoothGattService service = new BluetoothGattService(UUID.randomUUID(), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic button = new BluetoothGattCharacteristic(UUID.randomUUID(),
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        // 0x2902 is the standard Bluetooth Client Characteristic Configuration descriptor; writing
        // to it turns notifications on.
        button.addDescriptor(new BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"),
                BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(button);
        // The service is only discoverable; it appears once the connection is made.
        shadowOf(gatt).addDiscoverableService(service);
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS);

        shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        idle();
        // On connect, the descriptor is written with the enable-notification value.
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, shadowOf(gatt).getLatestWrittenBytes());

        shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
        // A disconnect closes the old GATT.
        assertTrue(shadowOf(gatt).isClosed());
        // A later BLECONNECT then opens a second connection, so the device lists two.
        assertEquals(2, connectBle().size());
    }

    @Test
    public void bluetoothStateServiceEndsCleanlyAfterItsTask() {
        ServiceController<BluetoothStateService> service = Robolectric.buildService(BluetoothStateService.class).create().startCommand(0, 1);
        // The service must survive onTaskRemoved followed by destroy without throwing.
        service.get().onTaskRemoved(new Intent());
        service.destroy();
    }

    /** Each bonded device that is no A2DP device is connected over a socket of its own. */
    @Test
    public void minutelyScanGivesEachBondedDeviceItsOwnSocket() {
        prefs().edit().putBoolean("PREF_SETTING_REMOTE_TRIGGER_SYNC", true).commit();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        shadowOf(adapter).setBondedDevices(Set.of(adapter.getRemoteDevice(ADDRESS), adapter.getRemoteDevice("00:11:22:AA:BB:DD")));
        // AsyncTask work runs inline on the calling thread, so the sockets exist as soon as the
        // looper idles.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ServiceController<BluetoothConnectService> service = Robolectric.buildService(BluetoothConnectService.class).create().startCommand(0, 1);
        // 66 seconds runs past the first minute of the service's scan cycle.
        idleFor(66);

        // The private field "socket" is an array with one slot per bonded device; both slots must
        // be filled.
        BluetoothSocket[] sockets = ReflectionHelpers.getField(service.get(), "socket");
        assertNotNull(sockets[0]);
        assertNotNull(sockets[1]);
    }

    @Test
    public void savedTriggerIsConnectedByTheMinutelyScan() {
        prefs().edit().putBoolean("PREF_SETTING_REMOTE_TRIGGER_SYNC", true).commit();
        // Only this address is saved as a known trigger.
        SosApplication.getInstance().getDatabaseHelper().insertBluetoothDevice(ADDRESS);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        Robolectric.buildService(BluetoothConnectService.class).create().startCommand(0, 1);
        // After a minute a single LE scan callback is in place to receive the results below.
        idleFor(60);

        for (String address : new String[]{"00:11:22:AA:BB:DD", ADDRESS}) {
            BluetoothDevice device = adapter.getRemoteDevice(address);
            shadowOf(device).setName("button");
            // Both devices are named "button" and reported at -50 dBm, so the database entry is
            // the only difference between them.
            shadowOf(adapter).getSingleLeScanCallback().onLeScan(device, -50, new byte[0]);
        }
        // Six more seconds let any connection broadcast go out.
        idleFor(6);
        List<String> connected = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents())
            if ("BLECONNECT".equals(intent.getAction()))
                connected.add(intent.getStringExtra("BLEADDRESS"));
        // Only the saved address may be connected; the unsaved device with the same name must not
        // be.
        assertEquals(List.of(ADDRESS), connected);
    }
}
