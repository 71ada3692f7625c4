/*
 * Lets the user pick a countdown in hours, minutes and seconds, then starts, pauses, resumes and
 * stops a BoundService that runs it, showing the service's remaining time once a second. The
 * picked duration, button tags, service-started flag and state code live in the application's
 * shared preferences, so init rebuilds the screen from them whenever the view is recreated and
 * rebinds if the timer was running. Binding leads to onServiceConnected, which starts the runnable
 * polling loop; pause, stop, finish and view teardown each unbind and remove that loop. When timer
 * sync is enabled, connect and halt events are reported to the server, with an SMS fallback.
 */
package com.dratetix.fragments;

import android.app.Fragment;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.dratetix.R;
import com.dratetix.SosApplication;
import com.dratetix.common.Const;
import com.dratetix.common.Utils;
import com.dratetix.common.WriteLog;
import com.dratetix.retrofit.RestClient;
import com.dratetix.retrofit.RestError;
import com.dratetix.retrofit.RetrofitCallback;
import com.dratetix.services.BoundService;
import com.dratetix.views.MainActivity;

import org.json.JSONObject;

import retrofit.client.Response;

public class TimerFragment extends Fragment implements View.OnClickListener, NumberPicker.OnValueChangeListener {

    private TextView tvremaingTime, tvStartTimer, tvPauseTimer, tvInActiveLabel;

    private View view;

    private NumberPicker npHour, npMin, npSec;

    /**
     * Last values each picker reported through onValueChange; they start at zero for every
     * fragment instance and are set back to zero on stop.
     */
    private int hour = 0, Min = 0, Sec = 0;

    /**
     * Picked duration in milliseconds, computed in onValueChange.
     */
    private long giventime = 0;
    private LinearLayout lltimer;
    private Animation zoomin;
    private Animation zoomout;

    /**
     * Set in onServiceConnected; mServiceBound records whether this fragment currently holds a
     * binding, so unbindService is called only while one exists.
     */
    private BoundService mBoundService;
    boolean mServiceBound = false;
    /**
     * Drives the once-a-second refresh loop in runnable.
     */
    private Handler handler = new Handler();

    public TimerFragment() {
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_timer, null);
        // When the application holds no duration, it is reloaded from the saved GIVENTIME
        // preference, so a running countdown keeps its length when the screen is rebuilt.
        if (SosApplication.getInstance().getGiventime() == 0)
            SosApplication.getInstance().setGiventime(SosApplication.getInstance().getSharedPreferences().getLong(getString(R.string.GIVENTIME), 0));
        init();

        return view;
    }

    private void init() {
        ((MainActivity) getActivity()).setToolbarText(getString(R.string.page_timer));
        tvStartTimer = (TextView) view.findViewById(R.id.fragment_timer_tvstartTimer);
        tvPauseTimer = (TextView) view.findViewById(R.id.fragment_timer_tvPauseTimer);
        tvremaingTime = (TextView) view.findViewById(R.id.fragment_timer_tvremainingtime);
        tvInActiveLabel = (TextView) view.findViewById(R.id.fragment_timer_tvInActiveLabel);

        npMin = (NumberPicker) view.findViewById(R.id.fragment_timer_npMin);
        npHour = (NumberPicker) view.findViewById(R.id.fragment_timer_npHour);
        npSec = (NumberPicker) view.findViewById(R.id.fragment_timer_npsec);

        npHour = (NumberPicker) view.findViewById(R.id.fragment_timer_npHour);
        npMin = (NumberPicker) view.findViewById(R.id.fragment_timer_npMin);
        npSec = (NumberPicker) view.findViewById(R.id.fragment_timer_npsec);


        lltimer = (LinearLayout) view.findViewById(R.id.fragment_timer_lltimer);

        zoomin = AnimationUtils.loadAnimation(getActivity(), R.anim.zoomin);
        zoomout = AnimationUtils.loadAnimation(getActivity(), R.anim.zoomout);
        //Initializing the zoomin and zoomout animation.

        Typeface myFont = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Baskerville.ttc");
        tvremaingTime.setTypeface(myFont);

        tvPauseTimer.setOnClickListener(this);
        tvStartTimer.setOnClickListener(this);
        tvremaingTime.setOnClickListener(this);

        npHour.setOnValueChangedListener(this);
        npMin.setOnValueChangedListener(this);
        npSec.setOnValueChangedListener(this);

        setTimer();
        // The tags come back from preferences, with STARTTIMER and PAUSE as defaults on a first
        // run; the tags, not the button texts, decide the labels and the pause button's enabled
        // state set just below.
        tvStartTimer.setTag(SosApplication.getInstance().getSharedPreferences().getString(getString(R.string.STARTBUTTONTAG), "STARTTIMER"));
        tvPauseTimer.setTag(SosApplication.getInstance().getSharedPreferences().getString(getString(R.string.PUASEBUTTONTAG), "PAUSE"));

        if (tvPauseTimer.getTag().toString().equalsIgnoreCase("PAUSE"))
            tvPauseTimer.setText(getString(R.string.timer_pause));
        else
            tvPauseTimer.setText(getString(R.string.timer_resume));
        // Pause is enabled only while the start button carries a stop tag, that is while a timer
        // is running or paused.
        if (tvStartTimer.getTag().toString().equalsIgnoreCase("STARTTIMER")) {
            tvStartTimer.setText(getString(R.string.timer_start));
            tvPauseTimer.setEnabled(false);
        } else {
            tvStartTimer.setText(getString(R.string.timer_stop));
            tvPauseTimer.setEnabled(true);
        }

        // Rebinds only when the service was marked started and is not paused. The immediate post
        // does nothing on a new fragment because mBoundService is still null; the loop really
        // starts from onServiceConnected.
        if (SosApplication.getInstance().getSharedPreferences().getBoolean(getString(R.string.ISSERVICESTART), false))
            if (SosApplication.getInstance().getSharedPreferences().getString(getString(R.string.PUASEBUTTONTAG), "PAUSE").toString().equalsIgnoreCase("PAUSE")) {
                Intent intent = new Intent(getActivity(), BoundService.class);
                getActivity().bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);
                handler.post(runnable);
            }

        // An unregistered user sees INACTIVE; a registered one keeps the text that the tag gave.
        // The tag set above still decides what a click on the start button does.
        if (!SosApplication.getInstance().getSharedPreferences().getBoolean("PREF_ISREGISTER", false)) {
            tvInActiveLabel.setVisibility(View.VISIBLE);
            tvStartTimer.setText(R.string.timer_inactive);
        } else {
            tvInActiveLabel.setVisibility(View.GONE);
        }
        // When the zoom-in ends, the remaining-time text plays the zoom-out, so starting gives one
        // in-and-out pulse.
        zoomin.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                tvremaingTime.startAnimation(zoomout);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
    }

    private void setTimer() {

        // Hours range from 0 to 24, minutes and seconds from 0 to 60; wrapping takes the wheel
        // from its top value back to 0.
        npHour.setMinValue(0);
        npHour.setMaxValue(24);

        npMin.setMinValue(0);
        npMin.setMaxValue(60);

        npSec.setMinValue(0);
        npSec.setMaxValue(60);


        npHour.setWrapSelectorWheel(true);
        npMin.setWrapSelectorWheel(true);
        npSec.setWrapSelectorWheel(true);

        // Pickers are restored from the saved parts, which are all zero after a stop.
        npHour.setValue(SosApplication.getInstance().getSharedPreferences().getInt(getString(R.string.TIMER_HOUR), 0));
        npMin.setValue(SosApplication.getInstance().getSharedPreferences().getInt(getString(R.string.TIMER_MIN), 0));
        npSec.setValue(SosApplication.getInstance().getSharedPreferences().getInt(getString(R.string.TIMER_SEC), 0));
    }

    @Override
    public void onClick(View v) {
        // The pause button's branch is chosen by its current text compared with PAUSE, while the
        // start button's branch is chosen by its tag.
        if (v == tvPauseTimer) {
            SharedPreferences.Editor editor = SosApplication.getInstance().getSharedPreferences().edit();
            if (tvPauseTimer.getText().toString().equalsIgnoreCase("PAUSE")) {
                tvPauseTimer.setText("RESUME");
                tvPauseTimer.setTag("RESUME");
                // Pausing clears the service flag and stores the RESUME tag, so the next init
                // neither rebinds nor treats the timer as running.
                editor.putBoolean(getString(R.string.ISSERVICESTART), false);
                editor.putString(getString(R.string.PUASEBUTTONTAG), "RESUME");
                editor.putInt(getString(R.string.CURRENT_STATE), Const.TIMER_PAUSE);

                // The sync call must come before unbinding because it reads the hour and minute
                // from the bound service; status 0 reports the timer as halted.
                if (mServiceBound) {
                    if (SosApplication.getInstance().getSharedPreferences().getBoolean("PREF_SETTING_TIMER_SYNC", false))
                        callTimerService(0, mBoundService.getHour(), mBoundService.getMin());
                    getActivity().unbindService(mServiceConnection);
                    mServiceBound = false;
                    handler.removeCallbacks(runnable);

                }
                // The service is stopped even when no binding was held.
                Intent intent = new Intent(getActivity(), BoundService.class);
                getActivity().stopService(intent);

            } else {
                tvPauseTimer.setText("PAUSE");
                tvPauseTimer.setTag("PAUSE");
                // Resume starts the service before binding, so the service keeps running after
                // this fragment unbinds; the connection callback then restarts the display loop.
                editor.putString(getString(R.string.PUASEBUTTONTAG), "PAUSE");
                Intent intent = new Intent(getActivity(), BoundService.class);
                getActivity().startService(intent);
                editor.putBoolean(getString(R.string.ISSERVICESTART), true);
                editor.putInt(getString(R.string.CURRENT_STATE), Const.TIMER_RESUME);

                getActivity().bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);

            }
            // A single commit writes the tag, flag and state for either branch.
            editor.commit();
        } else if (v == tvStartTimer) {
            SharedPreferences.Editor editor = SosApplication.getInstance().getSharedPreferences().edit();
            if (tvStartTimer.getTag().toString().equalsIgnoreCase("STARTTIMER")) {
                // Starting needs a non-zero saved duration; zero, the default when nothing was
                // picked or after a stop, shows a dialog instead.
                if (SosApplication.getInstance().getSharedPreferences().getLong(getString(R.string.GIVENTIME), 0) != 0) {

                    lltimer.setVisibility(View.GONE);
                    tvremaingTime.setVisibility(View.VISIBLE);
                    tvremaingTime.startAnimation(zoomin);

                    tvStartTimer.setText("STOP");
                    tvStartTimer.setTag("STOPTIMER");
                    editor.putString(getString(R.string.STARTBUTTONTAG), "STOPTIMER");

                    // The application's copy of the duration is refreshed before the service
                    // starts.
                    SosApplication.getInstance().setGiventime(SosApplication.getInstance().getSharedPreferences().getLong(getString(R.string.GIVENTIME), 0));
                    Intent intent = new Intent(getActivity(), BoundService.class);
                    getActivity().startService(intent);
                    // The flag and start state are committed here, before binding, while the stop
                    // tag in the first editor is committed at the end of onClick.
                    SharedPreferences.Editor editor1 = SosApplication.getInstance().getSharedPreferences().edit();
                    editor1.putBoolean(getString(R.string.ISSERVICESTART), true);
                    editor1.putInt(getString(R.string.CURRENT_STATE), Const.TIMER_START);
                    editor1.commit();

                    getActivity().bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);
                    tvPauseTimer.setEnabled(true);
                } else
                    Utils.displayDialogNormalMessage(getString(R.string.app_name), "Please Set proper time", getActivity());

            } else {
                tvStartTimer.setText("START");
                tvStartTimer.setTag("STARTTIMER");
                lltimer.setVisibility(View.VISIBLE);
                tvremaingTime.setVisibility(View.GONE);
                editor.putString(getString(R.string.STARTBUTTONTAG), "STARTTIMER");

                // Same order as pausing: report through the still-bound service, then unbind and
                // stop the loop.
                if (mServiceBound) {
                    if (SosApplication.getInstance().getSharedPreferences().getBoolean("PREF_SETTING_TIMER_SYNC", false))
                        callTimerService(0, mBoundService.getHour(), mBoundService.getMin());
                    getActivity().unbindService(mServiceConnection);
                    mServiceBound = false;
                    handler.removeCallbacks(runnable);

                }
                Intent intent = new Intent(getActivity(), BoundService.class);
                getActivity().stopService(intent);
                // Stopping clears every saved timer value: the flag, the pause tag back to PAUSE,
                // the elapsed TIME, the duration and the three picker parts, so the next start
                // needs a new pick.
                SharedPreferences.Editor editor1 = SosApplication.getInstance().getSharedPreferences().edit();
                editor1.putBoolean(getString(R.string.ISSERVICESTART), false);
                editor1.putInt(getString(R.string.CURRENT_STATE), Const.TIMER_STOP);
                editor1.putString(getString(R.string.PUASEBUTTONTAG), "PAUSE");
                WriteLog.E(BoundService.class.getSimpleName(), "Stop Service");
                editor1.putLong(getString(R.string.TIME), 0);
                editor1.putLong(getString(R.string.GIVENTIME), 0);
                editor1.putInt(getString(R.string.TIMER_HOUR), 0);
                editor1.putInt(getString(R.string.TIMER_MIN), 0);
                editor1.putInt(getString(R.string.TIMER_SEC), 0);
                editor1.commit();
                hour = 0;
                Min = 0;
                Sec = 0;
                // The display and pickers are reset to zero to match the cleared preferences.
                tvremaingTime.setText("00:00:00");
                setTimer();
                tvPauseTimer.setEnabled(false);
                tvPauseTimer.setText("PAUSE");
                tvPauseTimer.setTag("PAUSE");
            }

            editor.commit();
        }

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Leaving the screen only unbinds and removes the loop; the service is not stopped here,
        // so one launched with startService stays running and init can rebind to it later.
        if (mServiceBound) {
            getActivity().unbindService(mServiceConnection);
            mServiceBound = false;
            handler.removeCallbacks(runnable);

        }
    }

    @Override
    public void onValueChange(NumberPicker picker, int oldVal, int newVal) {

        if (picker == npHour)
            hour = newVal;
        else if (picker == npMin)
            Min = newVal;
        else if (picker == npSec)
            Sec = newVal;

        // Each part is converted to milliseconds, for example 1 hour, 2 minutes and 3 seconds
        // gives 3600000 + 120000 + 3000 = 3723000. At the largest picker values, 24, 60 and 60,
        // the int sum is 90060000, well inside the int range.
        giventime = (hour * 3600000) + (Min * 60000) + (Sec * 1000);

        // A total of zero is never saved, so the stored duration and parts keep their last
        // non-zero values.
        if (giventime != 0) {
            SharedPreferences.Editor editor = SosApplication.getInstance().getSharedPreferences().edit();
            editor.putLong(getString(R.string.GIVENTIME), giventime);
            editor.putInt(getString(R.string.TIMER_HOUR), hour);
            editor.putInt(getString(R.string.TIMER_MIN), Min);
            editor.putInt(getString(R.string.TIMER_SEC), Sec);
            editor.commit();
        }
    }

    /******* ServiceConnection ********/

    private ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            mServiceBound = false;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is cast to the service's own binder class, which hands back the service
            // object so its time can be read directly.
            BoundService.MyBinder myBinder = (BoundService.MyBinder) service;
            mBoundService = myBinder.getService();
            mServiceBound = true;
            if (mServiceBound) {
                // Status 1 reports the timer as running when sync is enabled.
                if (SosApplication.getInstance().getSharedPreferences().getBoolean("PREF_SETTING_TIMER_SYNC", false))
                    callTimerService(1, mBoundService.getHour(), mBoundService.getMin());
                handler.post(runnable);
                // The picker panel is hidden and the remaining time shown, matching a running
                // timer.
                lltimer.setVisibility(View.GONE);
                tvremaingTime.setVisibility(View.VISIBLE);
            }
        }
    };


    /**
     * Copies the remaining time from the service and reposts itself every 1000 ms; it ends on its
     * own only while mBoundService is null, so every unbind removes it from the handler.
     */
    public Runnable runnable = new Runnable() {
        @Override
        public void run() {
            if (mBoundService != null) {
                tvremaingTime.setText(mBoundService.getTimestamp());
                handler.postDelayed(runnable, 1000);
            }
        }
    };

    /**
     * Resets the screen after a countdown ends: marks the start button idle, unbinds, stops the
     * service, restores the pickers from preferences, disables pause, focuses the SOS button in
     * the activity and, when the back stack has entries, pops one and sets the toolbar to the help
     * title.
     */
    public void finishCountDownTimer() {

        tvStartTimer.setText("START");
        tvStartTimer.setTag("STARTTIMER");
        SosApplication.getInstance().getSharedPreferences().edit().putString(getString(R.string.STARTBUTTONTAG), "STARTTIMER").commit();
        if (mServiceBound) {
            getActivity().unbindService(mServiceConnection);
            mServiceBound = false;
            handler.removeCallbacks(runnable);

        }
        Intent intenservicet = new Intent(getActivity(), BoundService.class);
        getActivity().stopService(intenservicet);

        setTimer();
        tvPauseTimer.setEnabled(false);
        ((MainActivity) getActivity()).SosFocusButton();
        if (getActivity().getFragmentManager().getBackStackEntryCount() > 0) {
            getActivity().getFragmentManager().popBackStack();
            ((MainActivity) getActivity()).setToolbarText(getString(R.string.page_help));
        }
    }

    /**
     * Reports a timer event to the server with the account, device and location, falling back to
     * an SMS to the predefined contact when there is no connection or the call fails. The location
     * is the current fix as latitude,longitude, else the saved PREF_LOCATION, else a zeros
     * default.
     */
    private void callTimerService(final int status, final String hour, final String minute) {
        String latlong = null;
        if (SosApplication.getInstance().getCurrentLocation() != null)
            latlong = SosApplication.getInstance().getCurrentLocation().getLatitude() + "," + SosApplication.getInstance().getCurrentLocation().getLongitude();
        else
            latlong = SosApplication.getInstance().getSharedPreferences().getString("PREF_LOCATION", "00.00000,00.00000");
        // A final copy is needed because the anonymous callback below captures it.
        final String s = latlong;
        if (Utils.isInternetAvail(getActivity())) {
            String accountid = SosApplication.getInstance().getSharedPreferences().getString("PREF_ACCOUNT_ID", "");
            String regID = SosApplication.getInstance().getSharedPreferences().getString("PREF_GCM_REG_ID", "");
            String androidid = SosApplication.getInstance().getAndroid_id();
            String contact = SosApplication.getInstance().getSharedPreferences().getString("PREF_CONTACTWITHCOUNTRYCODE", "");

            RestClient.getInstance().getApiService().Timer(accountid, regID, androidid, contact, hour, minute, String.valueOf(status), s, new RetrofitCallback<Response>() {
                @Override
                public void success(Response response, RestError error) {
                    String res = Utils.getStringFromResponse(response);
                    try {
                        JSONObject jobj = new JSONObject(res);
                        JSONObject jsonObjectSettings = jobj.getJSONObject("settings");
                        // A reply whose settings.success is false, or that can't be read, falls
                        // back to SMS.
                        if (!jsonObjectSettings.getBoolean("success")) {
                            // The SMS body joins hour, minute, status and location with #, so hour
                            // 2, minute 15, status 0 at 10.5,20.25 gives 2#15#0#10.5,20.25, which
                            // is then placed into the alert_offline_Timer string.
                            String message = String.valueOf(hour) + "#" + String.valueOf(minute) + "#" + String.valueOf(status) + "#" + s;
                            Utils.sendSMSForTimerSync(SosApplication.getInstance().getPredefine_contact(), SosApplication.getInstance().getString(R.string.alert_offline_Timer, message));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        // Parse errors, including a missing settings object, go to failure with a
                        // null error so they take the same SMS fallback.
                        failure((RestError) null);
                    }
                }

                @Override
                public void failure(RestError error) {
                    // The SMS is sent only when a predefined contact is set.
                    if (!TextUtils.isEmpty(SosApplication.getInstance().getPredefine_contact())) {
                        String message = String.valueOf(hour) + "#" + String.valueOf(minute) + "#" + String.valueOf(status) + "#" + s;
                        Utils.sendSMSForTimerSync(SosApplication.getInstance().getPredefine_contact(), SosApplication.getInstance().getString(R.string.alert_offline_Timer, message));
                    }
                }
            });
        } else {
            if (!TextUtils.isEmpty(SosApplication.getInstance().getPredefine_contact())) {
                // Offline, the message has the same layout as the online fallback, built with char
                // separators.
                String message = String.valueOf(hour) + '#' + String.valueOf(minute) + '#' + String.valueOf(status) + '#' + latlong;
                Utils.sendSMSForTimerSync(SosApplication.getInstance().getPredefine_contact(), getActivity().getString(R.string.alert_offline_Timer, message));
            }
        }
    }
}
