package com.dratetix.model;

import android.bluetooth.BluetoothDevice;

/**
 * A Bluetooth device with the way it is reached: Const.DEVICE_COMMON, DEVICE_GATT or DEVICE_A2DP.
 */
public class BluetoothModel {

    private final String deviceType;
    private final BluetoothDevice bluetoothDevice;

    public BluetoothModel(String deviceType, BluetoothDevice bluetoothDevice) {
        this.deviceType = deviceType;
        this.bluetoothDevice = bluetoothDevice;
    }

    public String getDeviceType() {
        return deviceType;
    }

    public BluetoothDevice getBluetoothDevice() {
        return bluetoothDevice;
    }
}
