/*
 * Shows two lists that use the same adapter class: bonded devices read from BluetoothAdapter, and
 * unbonded devices that a running discovery reports. One receiver is registered in onCreateView
 * and unregistered in onDestroyView. It adds each newly found device, and when a bond completes it
 * drops that device from the found list and reloads the bonded list. Through the adapter
 * callbacks, connect saves a device's address in DatabaseHelper and broadcasts it under
 * KEY_BLECONNECT. onPair asks the system to bond, and the outcome comes back through the same
 * receiver.
 */
package com.dratetix.fragments;

import android.app.Fragment;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dratetix.R;
import com.dratetix.SosApplication;
import com.dratetix.adapter.BluetoothListAdapter;
import com.dratetix.common.Const;
import com.dratetix.model.BluetoothModel;
import com.dratetix.views.MainActivity;

import java.util.ArrayList;

/**
 * Bluetooth screen: the bonded devices, which can be made remote triggers, and the devices that
 * discovery finds, which can be paired.
 */
public class BluetoothFragment extends Fragment implements BluetoothListAdapter.onUnpairdListner {

    private View view;
    private BluetoothAdapter bluetoothAdapter;
    private final ArrayList<BluetoothModel> pairedList = new ArrayList<>();
    private final ArrayList<BluetoothModel> availableList = new ArrayList<>();
    private BluetoothListAdapter pairedAdapter, availableAdapter;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_bluetooth, null);
        ((MainActivity) getActivity()).isBackEnable(true);
        // This is null on a phone without Bluetooth; every later use of the adapter checks for
        // that.
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        // The third argument marks which list is the paired one; both adapters report taps to this
        // fragment.
        pairedAdapter = new BluetoothListAdapter(getActivity(), pairedList, true);
        availableAdapter = new BluetoothListAdapter(getActivity(), availableList, false);
        pairedAdapter.setOnUnpairdListner(this);
        availableAdapter.setOnUnpairdListner(this);
        RecyclerView rvPaired = (RecyclerView) view.findViewById(R.id.fragment_bluetooth_rvPaired);
        RecyclerView rvAvailable = (RecyclerView) view.findViewById(R.id.fragment_bluetooth_rvAvailable);
        rvPaired.setLayoutManager(new LinearLayoutManager(getActivity()));
        rvAvailable.setLayoutManager(new LinearLayoutManager(getActivity()));
        rvPaired.setAdapter(pairedAdapter);
        rvAvailable.setAdapter(availableAdapter);

        IntentFilter intentFilter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        intentFilter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        // Registered before the first discovery starts, so none of its ACTION_FOUND broadcasts are
        // missed.
        getActivity().registerReceiver(broadcastReceiver, intentFilter);
        loadPairedDevices();
        discoverBluetoothDevice();
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pairs with the register in onCreateView; a running discovery is then stopped, since
        // nothing is left to take its results.
        getActivity().unregisterReceiver(broadcastReceiver);
        if (bluetoothAdapter != null)
            bluetoothAdapter.cancelDiscovery();
    }

    private void loadPairedDevices() {
        // Rebuilt from scratch each time, so a device unpaired elsewhere drops out of the list.
        pairedList.clear();
        if (bluetoothAdapter != null) {
            for (BluetoothDevice device : bluetoothAdapter.getBondedDevices()) {
                pairedList.add(new BluetoothModel(Const.DEVICE_COMMON, device));
            }
        }
        pairedAdapter.notifyDataSetChanged();
    }

    /**
     * Starts a new discovery; the devices it finds fill the list of devices to pair.
     */
    public void discoverBluetoothDevice() {
        if (bluetoothAdapter == null)
            return;
        // A running scan is cancelled and the found list emptied, so the list holds only this
        // scan's devices.
        if (bluetoothAdapter.isDiscovering())
            bluetoothAdapter.cancelDiscovery();
        availableList.clear();
        availableAdapter.notifyDataSetChanged();
        bluetoothAdapter.startDiscovery();
    }

    /**
     * Makes a bonded device a remote trigger: saved for BluetoothConnectService's scans, and
     * connected now.
     */
    @Override
    public void connect(BluetoothDevice bluetoothDevice, int position, String deviceType) {
        // The table ignores a duplicate address, so tapping the same device twice stores one row.
        SosApplication.getInstance().getDatabaseHelper().insertBluetoothDevice(bluetoothDevice.getAddress());
        Intent intent = new Intent();
        // The broadcast names no component, so any receiver registered for KEY_BLECONNECT picks it
        // up.
        intent.setAction(Const.KEY_BLECONNECT);
        intent.putExtra(Const.KEY_BLEADDRESS, bluetoothDevice.getAddress());
        getActivity().sendBroadcast(intent);
    }

    @Override
    public void onPair(BluetoothDevice bluetoothDevice, int position, String deviceType) {
        // createBond returns at once; a finished bond arrives later as ACTION_BOND_STATE_CHANGED
        // in broadcastReceiver.
        bluetoothDevice.createBond();
    }

    BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            // Both actions carry EXTRA_DEVICE; an intent without it is ignored.
            if (device == null)
                return;
            if (BluetoothDevice.ACTION_FOUND.equals(intent.getAction())) {
                // A scan can report the same device more than once, so the index check keeps one
                // row per device, and bonded devices are left to the paired list.
                if (device.getBondState() != BluetoothDevice.BOND_BONDED && indexOf(availableList, device) < 0) {
                    availableList.add(new BluetoothModel(Const.DEVICE_COMMON, device));
                    availableAdapter.notifyDataSetChanged();
                }
            } else if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(intent.getAction())
                    && intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.ERROR) == BluetoothDevice.BOND_BONDED) {
                // Only a change to BOND_BONDED gets here (ERROR is the fallback when the state
                // extra is missing), so the device leaves the found list and shows up in the
                // reloaded paired list.
                int index = indexOf(availableList, device);
                if (index >= 0) {
                    availableList.remove(index);
                    availableAdapter.notifyDataSetChanged();
                }
                loadPairedDevices();
            }
        }
    };

    private static int indexOf(ArrayList<BluetoothModel> list, BluetoothDevice device) {
        for (int i = 0; i < list.size(); i++) {
            // BluetoothDevice equality compares addresses, so a new object for the same device
            // still matches.
            if (list.get(i).getBluetoothDevice().equals(device))
                return i;
        }
        return -1;
    }
}
