/*
 * Raises the remote-trigger SOS when the system closes its dialogs with the reason
 * "globalactions", but only while PREF_ISREGISTER is set. onCreate builds a GoogleApiClient that
 * carries the wearable API where the phone has it, starts connecting it, then registers the
 * receiver. The receiver hands that client to TriggerSOS.callForRemoteTrigger without waiting for
 * the connection. The connection callbacks do nothing, so nothing depends on them.
 */
package com.dratetix.services;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.Wearable;
import com.dratetix.SosApplication;
import com.dratetix.common.TriggerSOS;
import com.dratetix.common.WriteLog;

/**
 * Listens for a long press of the power button, which opens the system's global-actions dialog,
 * and raises the SOS for a registered user the way the headset does.
 */
public class PowerButtonLongPressService extends Service implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    /**
     * Created in onCreate and shared with the receiver; it may still be connecting when a trigger
     * arrives.
     */
    private GoogleApiClient mGoogleApiClient;

    BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // ACTION_CLOSE_SYSTEM_DIALOGS is sent for other reasons as well, so the reason extra
            // narrows it to the global-actions dialog; the preference check then limits it to
            // registered users.
            if (Intent.ACTION_CLOSE_SYSTEM_DIALOGS.equals(intent.getAction()) && "globalactions".equals(intent.getStringExtra("reason"))
                    && SosApplication.getInstance().getSharedPreferences().getBoolean("PREF_ISREGISTER", false)) {
                WriteLog.E(PowerButtonLongPressService.class.getSimpleName(), "Power button long press");
                TriggerSOS.callForRemoteTrigger(mGoogleApiClient, PowerButtonLongPressService.this);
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
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addApiIfAvailable(Wearable.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();
        mGoogleApiClient.connect();
        registerReceiver(broadcastReceiver, new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(broadcastReceiver);
        // Only a connected client is disconnected. The receiver is already unregistered at this
        // point, so no further trigger can reach the client.
        if (mGoogleApiClient.isConnected())
            mGoogleApiClient.disconnect();
    }

    @Override
    public void onConnected(@Nullable Bundle bundle) {
    }

    @Override
    public void onConnectionSuspended(int i) {
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
    }
}
