/*
 * Fills a ListView with notification rows, each showing a title, a formatted time and a two-tone
 * background picked by notification type. getView inflates a row only when no recycled view is
 * offered, keeps its child views in a ViewHolder stored as the view's tag, and refills them from
 * notificationList on every call. The adapter keeps the caller's list itself, not a copy, so
 * getCount reflects later changes to it.
 */
package com.dratetix.adapter;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dratetix.R;
import com.dratetix.common.Const;
import com.dratetix.common.Utils;
import com.dratetix.model.NotificationModel;

import java.util.ArrayList;

public class NotificationAdapter extends BaseAdapter {
    private Context mContext;
    private ArrayList<NotificationModel> notificationList;
    private LayoutInflater inflater = null;

    public NotificationAdapter(Context context, ArrayList<NotificationModel> notificationList) {
        this.mContext = context;
        this.notificationList = notificationList;
        // The inflater is fetched once here and reused for every new row.
        this.inflater = (LayoutInflater) this.mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return this.notificationList.size();
    }

    @Override
    public Object getItem(int i) {
        return null;
    }

    @Override
    public long getItemId(int i) {
        // The row id is just the position, so an item's id changes when items before it are added
        // or removed.
        return i;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = this.inflater.inflate(R.layout.row_fragment_notification, null);
            holder = new ViewHolder();
            holder.tvTitle = (TextView) convertView.findViewById(R.id.row_fragment_notification_tvTitle);
            holder.tvdatetime = (TextView) convertView.findViewById(R.id.row_fragment_notification_tvdatetime);
            holder.imgIcon = (ImageView) convertView.findViewById(R.id.row_fragment_notification_imgIcon);
            holder.rlmain = (RelativeLayout) convertView.findViewById(R.id.row_fragment_notification_rlmain);
            holder.flFrame = (FrameLayout) convertView.findViewById(R.id.row_fragment_notification_flframe);
            // The tag carries the holder, so a recycled convertView takes the else branch and
            // skips every findViewById lookup.
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // Null or empty type and "info" in any letter case both give a light grey row with a dark
        // grey frame; any other value, such as "alert", gives light blue with dark blue.
        if (TextUtils.isEmpty(this.notificationList.get(position).getType())) {
            holder.rlmain.setBackgroundColor(ContextCompat.getColor(this.mContext, R.color.light_grey_color));
            holder.flFrame.setBackgroundColor(ContextCompat.getColor(this.mContext, R.color.dark_grey));
        } else if (this.notificationList.get(position).getType().equalsIgnoreCase(Const.TYPE_INFO)) {
            holder.rlmain.setBackgroundColor(ContextCompat.getColor(this.mContext, R.color.light_grey_color));
            holder.flFrame.setBackgroundColor(ContextCompat.getColor(this.mContext, R.color.dark_grey));
        } else {
            holder.rlmain.setBackgroundColor(ContextCompat.getColor(this.mContext, R.color.light_blue_color));
            holder.flFrame.setBackgroundColor(ContextCompat.getColor(this.mContext, R.color.dark_blue));
        }
        holder.tvTitle.setText(this.notificationList.get(position).getTitle());
        // datetime must parse as a decimal long; otherwise Long.parseLong throws
        // NumberFormatException out of getView.
        holder.tvdatetime.setText(Utils.getNotificationDateTime(Long.parseLong(this.notificationList.get(position).getDatetime())));
        return convertView;
    }

    /**
     * Child views of one row, attached to the row view as its tag.
     */
    private class ViewHolder {
        private FrameLayout flFrame;
        private ImageView imgIcon;
        private RelativeLayout rlmain;
        private TextView tvTitle;
        private TextView tvdatetime;

        private ViewHolder() {
        }
    }
}
