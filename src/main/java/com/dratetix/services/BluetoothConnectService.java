/*
 * Runs a sticky service that, on a repeating timer, finds Bluetooth devices and tries to connect
 * each one in the way its type calls for. Each round requests the A2DP profile proxy, makes sure
 * BluetoothLEService runs, and starts an LE scan that collects known devices into bleList. After
 * BLE_SCAN_PERIOD the scan stops and the service handles bonded and collected devices. A2DP
 * devices go through connectUsingBluetoothA2dp, GATT devices get a BLECONNECT broadcast, and the
 * rest get an RFCOMM socket connection on an AsyncTask.
 */
package com.dratetix.services;

import android.app.Service;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothSocket;
import android.bluetooth.IBluetoothA2dp;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.util.Log;

import com.dratetix.SosApplication;
import com.dratetix.common.Const;
import com.dratetix.common.Utils;
import com.dratetix.common.WriteLog;
import com.dratetix.common.cServiceListener;
import com.dratetix.model.BluetoothModel;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Set;
import java.util.UUID;

public class BluetoothConnectService extends Service {
    private BluetoothAdapter bluetoothAdapter;
    private Handler handler = new Handler();
    private String TAG = BluetoothConnectService.class.getSimpleName();
    /**
     * Stays null until onStartCommand sizes it to MAX_BLUETOOTH_DEVICE; each slot holds the last
     * RFCOMM socket made for the device given that slot.
     */
    private BluetoothSocket[] socket = null;
    private IBinder mBinder = new MyBinder();
    private BluetoothAdapter.LeScanCallback mLeScanCallback;
    /**
     * Holds the LE devices gathered by the current round; it is cleared when the round starts and
     * read when the round ends.
     */
    private ArrayList<BluetoothDevice> bleList = new ArrayList<>();
    private cServiceListener mServiceListener;
    private void startBlEService()
    {
        if (!Utils.isMyServiceRunning(BluetoothLEService.class, BluetoothConnectService.this)) {
            startService(new Intent(BluetoothConnectService.this, BluetoothLEService.class));
        }
    }

    Runnable runnable = new Runnable() {
        @Override
        public void run() {
            // Both the adapter state and the preference are checked on every tick, so turning
            // either off stops new rounds without stopping the timer.
            if (bluetoothAdapter != null && SosApplication.getInstance().getSharedPreferences().getBoolean("PREF_SETTING_REMOTE_TRIGGER_SYNC", false) && bluetoothAdapter.isEnabled()) {
                        scanLeDevice(true);
            }
            // Reposts itself whether or not a round ran, so rounds resume once the adapter and
            // preference are on again.
            handler.postDelayed(runnable, Const.BLUETOOTH_CONNECT_INTERVAL);
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        WriteLog.E(BluetoothConnectService.class.getSimpleName(), "BluetoothConnectService start");
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // Must be set before the first round, whose common devices index into this array; that
        // round starts one BLUETOOTH_CONNECT_INTERVAL after this line.
        socket = new BluetoothSocket[Const.MAX_BLUETOOTH_DEVICE];
        handler.postDelayed(runnable, Const.BLUETOOTH_CONNECT_INTERVAL);
        startBlEService();
        return START_STICKY;
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    private void connectBluetoothDevice(BluetoothDevice bluetoothDevice,int position) {
        // A slot already holding a connected socket is left alone, so a device keeps its link
        // across rounds while it stays in the same slot.
        if(socket[position] == null || !socket[position].isConnected())
        {
            WriteLog.E(TAG , bluetoothDevice.getName());
            UUID SERIAL_UUID = UUID.fromString("00001101-0000-1000-8000-00805f9b34fb");
            try {
                // Makes an RFCOMM socket to the service record for SERIAL_UUID. If creation
                // throws, the slot keeps its old value and nothing is connected.
                socket[position] = bluetoothDevice.createRfcommSocketToServiceRecord(SERIAL_UUID);
            } catch (Exception e) {
                Log.e(TAG, "Error creating socket");
                return;
            }

            try {
                if(socket[position].isConnected())
                {
                    socket[position].close();
                }
                // connect blocks until the link is made or fails, which is why this method runs
                // from AsyncConnectSocket.
                socket[position].connect();
                Log.e(TAG, "Connected");
            } catch (IOException e) {
                Log.e(TAG, e.getMessage());
                try {
                    // On failure the socket is closed, so the next round finds it not connected
                    // and makes a new one.
                    socket[position].close();
                } catch (IOException e1) {
                    // It is dropped for a new one on the next scan either way.
                }
            }
        }
    }
    /**
     * Looks up the bluetooth_a2dp system service by reflection on ServiceManager. Every exception
     * is printed and swallowed, so callers get no sign of failure.
     */
    public void connectUsingBluetoothA2dp(final Context context, final BluetoothDevice deviceToConnect) {
        try {
            Class<?> serviceManagerClz = Class.forName("android.os.ServiceManager");
            Method getServiceMethod = serviceManagerClz.getDeclaredMethod("getService", String.class);
            Object serviceManagerObj = serviceManagerClz.newInstance();
            IBinder iBinder = (IBinder) getServiceMethod.invoke(serviceManagerObj, "bluetooth_a2dp");
            if (iBinder == null) {
                // When no binder is returned, falls back to the A2DP profile proxy, which arrives
                // asynchronously in onServiceConnected.
                BluetoothAdapter.getDefaultAdapter()
                        .getProfileProxy(context, new BluetoothProfile.ServiceListener() {
                            @Override
                            public void onServiceDisconnected(int i) {

                            }

                            @Override
                            public void onServiceConnected(int i, BluetoothProfile bluetoothProfile) {
                                BluetoothA2dp bluetoothA2dp = (BluetoothA2dp) bluetoothProfile;
                                try {
                                    Class<?> bluetoothA2dpClass = bluetoothA2dp.getClass();
                                    // connect is found and invoked by reflection, and the proxy is
                                    // closed afterwards whether or not that call throws.
                                    Method method = bluetoothA2dpClass.getMethod("connect", BluetoothDevice.class);
                                    method.invoke(bluetoothA2dp, deviceToConnect);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                BluetoothAdapter.getDefaultAdapter().closeProfileProxy(BluetoothProfile.A2DP, bluetoothProfile);
                            }
                        }, BluetoothProfile.A2DP);
                return;
            }

            Class<?> bluetoothA2dpClz = Class.forName("android.bluetooth.IBluetoothA2dp");
            // Uses the asInterface method of the first nested class of IBluetoothA2dp to wrap the
            // raw binder, then asks it to connect with this context's attribution source.
            Class<?> iBluetoothA2dpClz = bluetoothA2dpClz.getDeclaredClasses()[0];
            Method asInterfaceMethod = iBluetoothA2dpClz.getDeclaredMethod("asInterface", IBinder.class);
            asInterfaceMethod.setAccessible(true);
            IBluetoothA2dp iBluetoothA2dp = (IBluetoothA2dp) asInterfaceMethod.invoke(null, iBinder);
            iBluetoothA2dp.connect(deviceToConnect, context.getAttributionSource());

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Only the periodic runnable is removed; a scan-end task already posted on its own Handler
        // still runs.
        handler.removeCallbacks(runnable);
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        handler.removeCallbacks(runnable);
    }

    private void scanLeDevice(boolean enable) {
        if (enable) {

            bleList.clear();

            mServiceListener =new cServiceListener();
            bluetoothAdapter.getProfileProxy(this, mServiceListener, BluetoothProfile.A2DP);

            startBlEService();
            // Posted before mLeScanCallback is assigned below, yet it runs BLE_SCAN_PERIOD later,
            // so it stops this round's callback.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                        bluetoothAdapter.stopLeScan(mLeScanCallback);
                    }
                    int index = 0;
                    ArrayList<BluetoothDevice> mDeviceList = null;
                    mDeviceList = new ArrayList<BluetoothDevice>();
                    Set<BluetoothDevice> deviceList = bluetoothAdapter.getBondedDevices();
                    mDeviceList.addAll(deviceList);
                    ArrayList<BluetoothModel> bluetoothDeviceList = new ArrayList<>();
                    if(mDeviceList != null && mDeviceList.size() > 0)
                    {
                        for(int i =0;i<mDeviceList.size();i++)
                        {
                            // A bonded device counts as A2DP only if it is in the application's
                            // list of connected A2DP devices; any other bonded device is common.
                            if(SosApplication.getInstance().getConnectedA2DPDevices().contains(mDeviceList.get(i)))
                              bluetoothDeviceList.add(new BluetoothModel(Const.DEVICE_A2DP,mDeviceList.get(i)));
                            else
                                bluetoothDeviceList.add(new BluetoothModel(Const.DEVICE_COMMON,mDeviceList.get(i)));
                        }
                    }
                    if(bleList != null && bleList.size() > 0)
                    {
                        // LE devices are added after bonded ones, so a device that is both bonded
                        // and found by the scan is handled twice, once for each type.
                        for(int i =0; i < bleList.size();i++)
                        {
                            bluetoothDeviceList.add(new BluetoothModel(Const.DEVICE_GATT,bleList.get(i)));
                        }
                    }
                    // index grows only for common devices, so slots go to them in list order. With
                    // bonded devices A (A2DP), B and C, B gets slot 0, C gets slot 1, and A takes
                    // none.
                    for(int i=0;i<bluetoothDeviceList.size();i++)
                    {
                        if(bluetoothDeviceList.get(i).getDeviceType().equalsIgnoreCase(Const.DEVICE_A2DP)) {
                            connectUsingBluetoothA2dp(BluetoothConnectService.this,bluetoothDeviceList.get(i).getBluetoothDevice());

                        }else if(bluetoothDeviceList.get(i).getDeviceType().equalsIgnoreCase(Const.DEVICE_GATT)) {
                            Intent sendblebroadcast = new Intent();
                            sendblebroadcast.setAction("BLECONNECT");
                            sendblebroadcast.putExtra("BLEADDRESS", bluetoothDeviceList.get(i).getBluetoothDevice().getAddress());
                            sendBroadcast(sendblebroadcast);
                        }else {
                            // Each such device has a socket slot of its own, the ten slots taken in turn.
                            new AsyncConnectSocket(bluetoothDeviceList.get(i).getBluetoothDevice()).execute("" + index++ % socket.length);
                        }
                    }
                }
                                                                  }, Const.BLE_SCAN_PERIOD
            );
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                mLeScanCallback =
                        new BluetoothAdapter.LeScanCallback() {
                            @Override
                            public void onLeScan(final BluetoothDevice mdevice, int rssi, byte[] scanRecord) {

                                if (mdevice.getName() != null) {
                                    WriteLog.E(TAG,"DEVICE : " + mdevice.getName());
                                    // Only devices that have a name and whose address the database
                                    // helper contains are kept, and contains stops duplicates,
                                    // since BluetoothDevice compares by address.
                                    if(SosApplication.getInstance().getDatabaseHelper().isContain(mdevice.getAddress())) {
                                        if(!bleList.contains(mdevice)) {
                                            WriteLog.E(TAG,"DEVICE Added : " + mdevice.getName());
                                            bleList.add(mdevice);
                                        }
                                    }
                                }
                            }
                        };
                // Scanning runs from here until the delayed task stops it; below API 18 no LE scan
                // runs and bleList stays empty.
                bluetoothAdapter.startLeScan(mLeScanCallback);
            }
        }
    }


    public class MyBinder extends Binder {
        public BluetoothConnectService getBluetoothService() {
            return BluetoothConnectService.this;
        }
    }

    private class AsyncConnectSocket extends AsyncTask<String, Void, Void> {

        private BluetoothDevice bluetoothDevice;

        public AsyncConnectSocket(BluetoothDevice bluetoothDevice) {
            this.bluetoothDevice = bluetoothDevice;
        }

        @Override
        protected Void doInBackground(String... strings) {
            // The slot arrives as a string and is parsed back, and the blocking connect runs on
            // the AsyncTask worker thread.
            connectBluetoothDevice(bluetoothDevice,Integer.parseInt(strings[0]));
            return null;
        }
    }
}
