/*
 * Watches the Bluetooth adapter while the service runs and relays its state to the rest of the
 * app. onStartCommand registers mBroadcastReceiver1 for ACTION_STATE_CHANGED. The receiver sets
 * the remote-trigger sync preference as the adapter comes up, restarts BluetoothConnectService and
 * AudioHeadSetService once it is on, and sends BLUTOOTH_ON or BLUTOOTH_OFF broadcasts. Both
 * onTaskRemoved and onDestroy unregister the same receiver, so onDestroy has to tolerate it being
 * gone already.
 */
package com.dratetix.services;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.support.annotation.Nullable;

import com.dratetix.SosApplication;

/**
 * Description: Doing purpose about Blutooth state ON/OFF
 */
public class BluetoothStateService extends Service {

    @Override
    @Nullable
    public IBinder onBind(Intent intent) {
        // The service is only started, never bound, so it returns no binder.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        IntentFilter filter1 = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        registerReceiver(mBroadcastReceiver1, filter1);
        // START_STICKY asks the system to recreate the service after it is killed, which runs
        // onStartCommand again and registers the receiver anew.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            unregisterReceiver(mBroadcastReceiver1);
        } catch (IllegalArgumentException e) {
            // onTaskRemoved has already unregistered it.
        }
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        // Unregisters as soon as the task is swiped away, which leaves the later onDestroy call to
        // hit the caught exception.
        unregisterReceiver(mBroadcastReceiver1);
    }

    private final BroadcastReceiver mBroadcastReceiver1 = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                Intent sendbroacast = new Intent();
                // A missing extra yields ERROR, which reaches the default branch and does nothing.
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                switch (state) {
                    case BluetoothAdapter.STATE_OFF:
                        sendbroacast.setAction("BLUTOOTH_OFF");
                        sendBroadcast(sendbroacast);
                        break;
                    case BluetoothAdapter.STATE_TURNING_ON:
                        // The flag is set for both TURNING_ON and ON. commit writes it
                        // synchronously before the next state change is handled.
                        SosApplication.getInstance().getSharedPreferences().edit()
                                .putBoolean("PREF_SETTING_REMOTE_TRIGGER_SYNC", true).commit();
                        break;
                    case BluetoothAdapter.STATE_ON:
                        SosApplication.getInstance().getSharedPreferences().edit()
                                .putBoolean("PREF_SETTING_REMOTE_TRIGGER_SYNC", true).commit();
                        Intent intent_Bluetooth = new Intent(context, BluetoothConnectService.class);
                        Intent intent_audioservice = new Intent(context, AudioHeadSetService.class);
                        // Each service is stopped and then started again, so an unbound running
                        // instance is destroyed and recreated rather than just getting another
                        // onStartCommand.
                        stopService(intent_Bluetooth);
                        stopService(intent_audioservice);
                        startService(intent_Bluetooth);
                        startService(intent_audioservice);
                        sendbroacast.setAction("BLUTOOTH_ON");
                        sendBroadcast(sendbroacast);
                        break;
                    default:
                        break;
                }

            }
        }
    };
}
