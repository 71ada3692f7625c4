/*
 * Mirrors the A2DP proxy's connected devices into SosApplication's shared list: it is replaced
 * when the proxy connects and emptied when it disconnects, and other profiles are ignored.
 */
package com.dratetix.common;

import android.bluetooth.BluetoothProfile;

import com.dratetix.SosApplication;

/**
 * Keeps the devices that the A2DP profile reports as connected in SosApplication.
 */
public class cServiceListener implements BluetoothProfile.ServiceListener {

    @Override
    public void onServiceConnected(int profile, BluetoothProfile proxy) {
        if (profile == BluetoothProfile.A2DP) {
            // Clearing first keeps devices from an earlier connection from staying listed.
            SosApplication.getInstance().getConnectedA2DPDevices().clear();
            SosApplication.getInstance().getConnectedA2DPDevices().addAll(proxy.getConnectedDevices());
        }
    }

    @Override
    public void onServiceDisconnected(int profile) {
        if (profile == BluetoothProfile.A2DP)
            SosApplication.getInstance().getConnectedA2DPDevices().clear();
    }
}
