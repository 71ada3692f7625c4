/*
 * Shows Bluetooth devices from a list of BluetoothModel in a RecyclerView, one row per device with
 * a name and an action label. The isPairedevice flag, fixed at construction, decides three things:
 * the label text, which listener method a tap calls, and whether the row count is capped. Taps on
 * the label are debounced through one timestamp for the whole adapter. Accepted taps go to the
 * optional onUnpairdListner with the device, its position and its device type.
 */
package com.dratetix.adapter;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dratetix.R;
import com.dratetix.common.Const;
import com.dratetix.model.BluetoothModel;

import java.util.List;

public class BluetoothListAdapter extends RecyclerView.Adapter<BluetoothListAdapter.RecyclerViewHolders> {
    private List<BluetoothModel> bluetoothList;
    private Context context;
    /**
     * True for a paired list, where rows read as connect and call connect; false rows read as pair
     * and call onPair.
     */
    private boolean isPairedevice;
    /**
     * May stay null; taps are then still debounced but reach no one.
     */
    private onUnpairdListner onUnpairdListner;
    /**
     * Last accepted tap time from SystemClock.elapsedRealtime, shared by every row, so a tap on
     * one row also blocks taps on other rows for MAX_CLICK_INTERVAL. Starting at 0 lets the first
     * tap through.
     */
    private long mLastClickTime = 0;

    public BluetoothListAdapter(Context context, List<BluetoothModel> list, boolean isPairedevice) {
        this.context = context;
        this.bluetoothList = list;
        this.isPairedevice = isPairedevice;
    }

    public void setOnUnpairdListner(onUnpairdListner onUnpairdListner) {
        this.onUnpairdListner = onUnpairdListner;
    }

    @Override
    public RecyclerViewHolders onCreateViewHolder(ViewGroup parent, int viewType) {
        View layoutView = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_item_view, parent, false);
        return new RecyclerViewHolders(layoutView);
    }

    @Override
    public void onBindViewHolder(RecyclerViewHolders holder, final int position) {
        // TextUtils.isEmpty is true for both null and "", so a device without a name shows its
        // hardware address instead.
        if (TextUtils.isEmpty(this.bluetoothList.get(position).getBluetoothDevice().getName())) {
            holder.tvName.setText(this.bluetoothList.get(position).getBluetoothDevice().getAddress());
        } else {
            holder.tvName.setText(this.bluetoothList.get(position).getBluetoothDevice().getName());
        }
        if (this.isPairedevice) {
            holder.tvStatus.setText(this.context.getString(R.string.bluetooth_connect));
        } else {
            holder.tvStatus.setText(this.context.getString(R.string.bluetooth_pair));
        }
        holder.tvStatus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Ignore taps that come within one second of the previous one
                if (SystemClock.elapsedRealtime() - mLastClickTime >= Const.MAX_CLICK_INTERVAL) {
                    // The time is stored before the listener check, so an accepted tap starts a
                    // new one-second window even when no listener is set.
                    mLastClickTime = SystemClock.elapsedRealtime();
                    if (isPairedevice) {
                        if (onUnpairdListner != null) {
                            // position is the value captured when this row was bound, and it
                            // indexes bluetoothList directly.
                            onUnpairdListner.connect(bluetoothList.get(position).getBluetoothDevice(), position, bluetoothList.get(position).getDeviceType());
                        }
                    } else if (onUnpairdListner != null) {
                        onUnpairdListner.onPair(bluetoothList.get(position).getBluetoothDevice(), position, bluetoothList.get(position).getDeviceType());
                    }
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        if (this.isPairedevice) {
            // Paired lists show at most MAX_BLUETOOTH_DEVICE rows. For example, 14 devices display
            // only the first 10. Unpaired lists show every entry.
            return this.bluetoothList.size() > Const.MAX_BLUETOOTH_DEVICE ? Const.MAX_BLUETOOTH_DEVICE : this.bluetoothList.size();
        }
        return this.bluetoothList.size();
    }

    /**
     * Receives row taps: connect for paired lists, onPair otherwise; deviceType is handed on from
     * the model unchanged.
     */
    public interface onUnpairdListner {
        void connect(BluetoothDevice bluetoothDevice, int position, String deviceType);

        void onPair(BluetoothDevice bluetoothDevice, int position, String deviceType);
    }

    /**
     * Caches the name and action TextViews so binding does not repeat findViewById.
     */
    class RecyclerViewHolders extends RecyclerView.ViewHolder {
        TextView tvName;
        TextView tvStatus;

        RecyclerViewHolders(View itemView) {
            super(itemView);
            this.tvName = (TextView) itemView.findViewById(R.id.row_item_view_tv_name);
            this.tvStatus = (TextView) itemView.findViewById(R.id.row_item_view_tv_unpair);
        }
    }
}
