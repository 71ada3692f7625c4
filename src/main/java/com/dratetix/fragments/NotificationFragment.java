/*
 * Shows the stored notifications in a list, read once from the application's database helper when
 * the view is created. onCreateView inflates the layout and calls init, which sets the toolbar
 * title, removes the list dividers and then shows either the list with its adapter or the
 * empty-state text, never both.
 */
package com.dratetix.fragments;

import android.app.Fragment;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.dratetix.R;
import com.dratetix.SosApplication;
import com.dratetix.adapter.NotificationAdapter;
import com.dratetix.common.Utils;
import com.dratetix.model.NotificationModel;
import com.dratetix.views.MainActivity;

import java.util.ArrayList;
import java.util.Calendar;

public class NotificationFragment extends Fragment {


    private ListView lvNotification;

    private View view;
    private TextView tvNotificationEmpty;
    private ArrayList<NotificationModel> notificationList;

    public NotificationFragment() {
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflating with a null parent means layout parameters from the layout's root are not
        // resolved against the container.
        view = inflater.inflate(R.layout.fragment_notification, null);
        init();
        return view;
    }

    private void init() {
        ((MainActivity) getActivity()).setToolbarText(getString(R.string.page_notification));
        lvNotification = (ListView) view.findViewById(R.id.fragment_notification_lvnotification);
        tvNotificationEmpty = (TextView) view.findViewById(R.id.fragment_notification_tvNotificationempty);
        setHeader();
        lvNotification.setDivider(null);
        lvNotification.setDividerHeight(0);
        notificationList = new ArrayList<NotificationModel>();
        // The list from the database replaces the one created just above, so the check below is
        // what handles a missing result.
        notificationList = SosApplication.getInstance().getDatabaseHelper().getNotificationList();
        // Null and empty results both show the empty text and hide the list; only a list with at
        // least one entry gets an adapter.
        if (notificationList != null && notificationList.size() > 0) {
            NotificationAdapter notificationAdapter = new NotificationAdapter(getActivity(), notificationList);
            lvNotification.setAdapter(notificationAdapter);
            tvNotificationEmpty.setVisibility(View.GONE);
            lvNotification.setVisibility(View.VISIBLE);
        } else {
            tvNotificationEmpty.setVisibility(View.VISIBLE);
            lvNotification.setVisibility(View.GONE);
        }
    }

    private void setHeader() {
        String todayDate = "Today";
        Utils.getCurrentDateInSpecificFormat(Calendar.getInstance().getTimeInMillis());
        SpannableStringBuilder str = new SpannableStringBuilder(todayDate);
        // SPAN_INCLUSIVE_INCLUSIVE makes text later inserted at either end of the range bold as
        // well.
        str.setSpan(new StyleSpan(Typeface.BOLD), 0, todayDate.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
    }

}
