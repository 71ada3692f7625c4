/*
 * Keeps a GATT connection for each device address that arrives in a Const.KEY_BLECONNECT
 * broadcast, and turns any notification from those devices into an SOS broadcast. The receiver
 * opens a connection and records it in gattMap. Once connected, the GATT callback discovers
 * services and subscribes to every characteristic that can notify. On each change it sends
 * "SOS_TRIGGER" when Utils reports the activity running, else Const.SERVICE_SOS_BOARDCAST. A
 * disconnect drops the device from gattMap so a later broadcast can connect it again, and
 * onDestroy closes whatever is still held.
 */
package com.dratetix.services;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.support.annotation.Nullable;

import com.dratetix.common.Const;
import com.dratetix.common.Utils;
import com.dratetix.common.WriteLog;

import java.util.HashMap;
import java.util.UUID;

/**
 * Connects GATT to each Bluetooth LE remote trigger that BLECONNECT names and subscribes to its
 * notifying characteristics; a notification (the device's button) raises the SOS as the headset
 * does.
 */
public class BluetoothLEService extends Service {

    private static final String TAG = BluetoothLEService.class.getSimpleName();
    /**
     * Descriptor on a notifying characteristic that must be written with ENABLE_NOTIFICATION_VALUE
     * before the device sends notifications; setCharacteristicNotification only turns on delivery
     * on the phone side.
     */
    private static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * Keyed by device address. A key is present when a connection was asked for and no disconnect
     * has been reported, which stops the receiver from connecting the same device twice.
     */
    private final HashMap<String, BluetoothGatt> gattMap = new HashMap<>();

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                // Subscribing has to wait for discovery, which continues in onServicesDiscovered.
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // Removing the entry before closing lets a later broadcast with the same address
                // open a fresh connection.
                gattMap.remove(gatt.getDevice().getAddress());
                gatt.close();
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            for (BluetoothGattService service : gatt.getServices()) {
                for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                    if ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
                        gatt.setCharacteristicNotification(characteristic, true);
                        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
                        // A notifying characteristic without this descriptor is enabled on the
                        // phone side only.
                        if (descriptor != null) {
                            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                            gatt.writeDescriptor(descriptor);
                        }
                    }
                }
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            WriteLog.E(TAG, "Button of " + gatt.getDevice().getAddress());
            Intent intent = new Intent();
            // Any change on any subscribed characteristic counts as a press; the value it carries
            // is not read.
            intent.setAction(Utils.isActivityRunning(BluetoothLEService.this) ? "SOS_TRIGGER" : Const.SERVICE_SOS_BOARDCAST);
            sendBroadcast(intent);
        }
    };

    BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String address = intent.getStringExtra(Const.KEY_BLEADDRESS);
            BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            // Broadcasts without an address, phones without a Bluetooth adapter and addresses
            // already held are all ignored.
            if (address != null && bluetoothAdapter != null && !gattMap.containsKey(address)) {
                gattMap.put(address, bluetoothAdapter.getRemoteDevice(address).connectGatt(BluetoothLEService.this, false, gattCallback));
            }
        }
    };

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        registerReceiver(broadcastReceiver, new IntentFilter(Const.KEY_BLECONNECT));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(broadcastReceiver);
        // Closes every connection still held, since the callback removes entries only when it
        // reports a disconnect.
        for (BluetoothGatt gatt : gattMap.values()) {
            gatt.close();
        }
        gattMap.clear();
    }
}
