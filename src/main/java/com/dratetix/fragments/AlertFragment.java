/*
 * Drives a help screen with one SOS button whose colour shows its state: blue when idle, orange
 * while held, pink when locked after an alert, and green when active. A separate bar beside it
 * handles check-ins by a long hold. Touch handlers start CountDownTimers, and a finished hold
 * calls callForStartSOS, callForStopSOS or checkIn. Those methods schedule or cancel AlarmManager
 * broadcasts, message the wearable through Utils, call the server through RestClient and send an
 * SMS when the server can't be reached. State lives in shared preferences (registration, pink and
 * green flags, alarm ids, lock start time), which init, onHiddenChanged and the broadcast receiver
 * read back to rebuild the button. View-touching methods need onCreateView to have bound the
 * views, and the receiver is registered in onResume and removed in onStop.
 */
package com.dratetix.fragments;

import android.app.AlarmManager;
import android.app.Dialog;
import android.app.Fragment;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.DataApi;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.Wearable;
import com.dratetix.R;
import com.dratetix.SosApplication;
import com.dratetix.common.Const;
import com.dratetix.common.Utils;
import com.dratetix.common.WriteLog;
import com.dratetix.receiver.AlarmReceiver;
import com.dratetix.receiver.DisableListner;
import com.dratetix.receiver.HelpReceiver;
import com.dratetix.retrofit.RestClient;
import com.dratetix.retrofit.RestError;
import com.dratetix.retrofit.RetrofitCallback;
import com.dratetix.views.MainActivity;

import java.util.Calendar;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

import retrofit.client.Response;

/**
 * Touch callbacks implement the hold gestures and click callbacks handle plain taps and the note
 * link; the Google API and data-listener callbacks declared here have empty bodies.
 */
public class AlertFragment extends Fragment implements View.OnClickListener,
        View.OnTouchListener, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, DataApi.DataListener {

    private static final String TAG = AlertFragment.class.getSimpleName();


    private ImageView imgSos;
    private TextView tvCheckIN, tvNote, tvHeader, tvSubHeader, tvHelpMeText;
    private View view;
    /**
     * One timer per hold or countdown: the check-in hold, the hold that starts an alert, the
     * on-screen lock countdown, and the hold that stops an active alert.
     */
    private CheckINCountTimer checkINCountTimer;
    private SOSCountTimer sosCountTimer;
    private SOSCancelDisableTimer sosCancelTimer;
    private SOSCancelServiceTimer sosCancelServiceTimer;
    /**
     * Set true by activeSos and cleared by cancelSos, callForStopSOS and the next press in the
     * idle path; while it is false, a press turns the button orange.
     */
    private boolean iscancel = false;
    /**
     * Note sent by checkIn; it takes the saved message when one exists and otherwise keeps its
     * previous value, starting as empty.
     */
    private String note = "";
    private RelativeLayout llCheckIn;
    /**
     * All three are fetched by the same getSystemService call in onCreateView, one per alarm kind.
     */
    private AlarmManager ALARM, ALARM_DISABLE, ALARM_HELP;
    /**
     * PendingIntents are rebuilt with the same receiver class and request code before cancelling,
     * because AlarmManager.cancel only removes an alarm whose PendingIntent matches the scheduled
     * one.
     */
    private PendingIntent sender, sender_Disable, sender_help;
    /**
     * Request codes for the alarms; the disable and help ids are made from the clock in
     * callForStartSOS and saved to preferences, and _id is read from ALARMID_MOBILE when stopping.
     */
    private int _id, _idDisable, _idhelp;
    /**
     * Filled from the arguments in onCreateView: with no arguments they keep these defaults, but
     * with arguments lacking the keys both become true, and init then takes the call path because
     * it tests openByCall first.
     */
    private boolean openByTap = true;
    private boolean openByCall = false;

    public RelativeLayout getLlCheckIn() {
        return llCheckIn;
    }

    /**
     * Inflates the layout, binds the views and the alarm managers, and for a registered user still
     * in the pink state resumes the lock countdown from the stored start time.
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ((MainActivity) getActivity()).setToolbarText(getString(R.string.page_help));
        if (getArguments() != null) {
            openByTap = getArguments().getBoolean("ISUSERTAP", true);
            openByCall = getArguments().getBoolean("ISOPENBYCALL", true);
        }
        view = inflater.inflate(R.layout.fragment_alert, null);
        llCheckIn = (RelativeLayout) view.findViewById(R.id.fragment_alert_llcheckIn);
        tvCheckIN = (TextView) view.findViewById(R.id.fragment_alert_tvcheckIn);
        tvNote = (TextView) view.findViewById(R.id.fragment_alert_tvNote);
        tvHeader = (TextView) view.findViewById(R.id.fragment_alert_tvheader);
        tvSubHeader = (TextView) view.findViewById(R.id.fragment_alert_tvsubheader);
        tvHelpMeText = (TextView) view.findViewById(R.id.fragment_alert_tvButtonText);
        imgSos = (ImageView) view.findViewById(R.id.fragment_alert_imgalert);

        // Alarm managers are fetched here, before onResume runs init, so the alarm methods can use
        // them on any later call.
        ALARM = (AlarmManager) getActivity().getSystemService(Context.ALARM_SERVICE);
        ALARM_DISABLE = (AlarmManager) getActivity().getSystemService(Context.ALARM_SERVICE);
        ALARM_HELP = (AlarmManager) getActivity().getSystemService(Context.ALARM_SERVICE);

        /**
         * if disable lock is previously active then it wil continue with remaining time.
         */

        if (SosApplication.getInstance().getSharedPreferences().getBoolean("PREF_ISREGISTER", false)) {
            // Pink means an alert was already sent and the button is locked for
            // Const.DISABLESOS_TIMER from PREF_ALARMDISABLETIME.
            if (SosApplication.getInstance().getSharedPreferences().getBoolean("PREF_ISPINKSTATE", false)) {
                tvHeader.setText(getString(R.string.header3));
                tvSubHeader.setText(getString(R.string.sub_header2));
                // Remaining lock time, rounded down to whole seconds: for a 60000 ms lock with
                // 12345 ms elapsed, updateTime is 47655, the remainder 655 is dropped and the
                // countdown runs from 47000.
                long timeDifference = System.currentTimeMillis() - SosApplication.getInstance().getSharedPreferences().getLong("PREF_ALARMDISABLETIME", 0);
                long updateTime = Const.DISABLESOS_TIMER - timeDifference;
                long modUpdateTiem = updateTime % 1000;
                updateTime = updateTime - modUpdateTiem;
                // A remaining time equal to or above the full lock (start time at or after now)
                // starts nothing; a zero or negative remaining time starts a CountDownTimer that
                // finishes at once and shows the green finish state.
                if (updateTime < Const.DISABLESOS_TIMER) {
                    sosCancelTimer = new SOSCancelDisableTimer(updateTime, 1000);
                    sosCancelTimer.start();
                }

            }
        }

        return view;
    }

    /**
     * Each resume rebuilds the button from preferences, applies the wake-lock setting and
     * registers the button receiver that onStop removes.
     */
    @Override
    public void onResume() {
        super.onResume();
        init();
        // isVisible is false for a hidden fragment, so the wake lock is only changed here when the
        // fragment is on screen; onHiddenChanged covers the change when it is shown.
        if (isVisible()) {
            // With the disable-lock setting on, the activity's wake lock is acquired; otherwise it
            // is released, and only if held, because releasing an unheld wake lock throws.
            if (SosApplication.getInstance().getSharedPreferences().getBoolean("PREF_SETTING_DISABLE_LOCK_SYNC", false)) {
                if (((MainActivity) getActivity()).getWakeLock() != null) {
                    ((MainActivity) getActivity()).getWakeLock().acquire();
                }
            } else {
                if (((MainActivity) getActivity()).getWakeLock() != null) {
                    if (((MainActivity) getActivity()).getWakeLock().isHeld()) {
                        ((MainActivity) getActivity()).getWakeLock().release();
                    }
                }
            }
        }
        // Both filters route to the same receiver, whose onReceive tells the two actions apart by
        // name.
        IntentFilter intentFilter_disableSOS = new IntentFilter(
                "ACTION_DISABLEBUTTON");

        IntentFilter intentFilter_cancelSOS = new IntentFilter(
                "ACTION_NORMAlBLUEBUTTON");

        getActivity().registerReceiver(broadcastReceiver, intentFilter_disableSOS);
        getActivity().registerReceiver(broadcastReceiver, intentFilter_cancelSOS);


    }

    /**
     * Releases the wake lock only when visible and unregisters the receiver.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (isVisible()) {
            if (((MainActivity) getActivity()).getWakeLock() != null) {
                if (((MainActivity) getActivity()).getWakeLock().isHeld()) {
                    ((MainActivity) getActivity()).getWakeLock().release();
                }
            }
        }
        // unregisterReceiver throws IllegalArgumentException when the receiver is not registered,
        // so the exception is caught and printed.
        try {
            getActivity().unregisterReceiver(broadcastReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Cancels the lock countdown so its onTick and onFinish stop running against this fragment
     * after destruction.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        if (sosCancelTimer != null)
            sosCancelTimer.cancel();

    }

    /**
     * Picks the button's look and listeners from preferences, checking pink first, then green,
     * then the idle cases; an unregistered user gets a tap-only blue button.
     */
    private void init() {
        if (SosApplication.getInstance().getSharedPreferences().getBoolean("PREF_ISREGISTER", false)) {

            imgSos.setOnTouchListener(this);
            // Pink: the button is disabled and the wearable is told to show pink, with the literal
            // 3 passed alongside PINK_BUTTON.
            if (SosApplication.getInstance().getSharedPreferences().getBoolean("PREF_ISPINKSTATE", false)) {
                imgSos.setEnabled(false);
                Utils.sendMessageforSync(Const.PINK_BUTTON, 3, ((MainActivity) getActivity()).getmGoogleApiClient());
                imgSos.setImageResource(R.drawable.helpme_pink);
                setHelpMeTextWithColor(ContextCompat.getColor(getActivity(), R.color.color_pink), getString(R.string.Cancel));
                imgSos.setTag("SOS Call schedule");
                // The pink flag is written only when the client has no connected Wearable API; the
                // same pattern guards preference writes in activeSos, cancelSos and disableSOS.
                if (!((MainActivity) getActivity()).getmGoogleApiClient().hasConnectedApi(Wearable.API)) {
                    SharedPreferences.Editor editor = SosApplication.getInstance().getSharedPreferences().edit();
                    editor.putBoolean("PREF_ISPINKSTATE", true);
                    editor.commit();
                }
            } else if (SosApplication.getInstance().getSharedPreferences().getBoolean("PREF_ISGREENSTATE", false)) {
                activeSos();
            } else {
                // Opened by a call, the start hold runs without a touch: the alert fires after
                // Const.STARTSOS_TIMER unless a touch-up in onTouch cancels sosCountTimer first.
                if (openByCall) {
                    if (iscancel) {
                        iscancel = !iscancel;
                    }
                    imgSos.setTag("SOS");
                    tvHeader.setText(getString(R.string.header1));
                    tvSubHeader.setText(getString(R.string.sub_header5));
                    // The tag is set to SOS just above, so this test passes; the green flag is
                    // false on this branch, so the countdown always starts here.
                    if ((imgSos.getTag() != null) && (!imgSos.getTag().toString().equalsIgnoreCase("SOS Cancel"))) {
                        if (SosApplication.getInstance().getSharedPreferences().getBoolean("PREF_ISGREENSTATE", false) == false) {
                            tvHeader.setText(getString(R.string.header2));
                            tvSubHeader.setText(getString(R.string.sub_header1));
                            sosCountTimer = new SOSCountTimer(Const.STARTSOS_TIMER, 1000);
                            sosCountTimer.start();
                        }
                    }

                } else if (openByTap) {
                    imgSos.setOnTouchListener(this);
                    imgSos.setImageResource(R.drawable.helpme_blue);
                    setHelpMeTextWithColor(ContextCompat.getColor(getActivity(), R.color.color_blue), getString(R.string.helpMe));
                    tvHeader.setText(getString(R.string.header1));
                    tvSubHeader.setText(getString(R.string.sub_header5));

                } else {
                    // Neither opened by call nor by tap: the same auto-started countdown as the
                    // call path.
                    if (iscancel) {
                        iscancel = !iscancel;
                    }
                    imgSos.setTag("SOS");
                    tvHeader.setText(getString(R.string.header1));
                    tvSubHeader.setText(getString(R.string.sub_header5));
                    if ((imgSos.getTag() != null) && (!imgSos.getTag().toString().equalsIgnoreCase("SOS Cancel"))) {
                        if (SosApplication.getInstance().getSharedPreferences().getBoolean("PREF_ISGREENSTATE", false) == false) {
                            tvHeader.setText(getString(R.string.header2));
                            tvSubHeader.setText(getString(R.string.sub_header1));
                            sosCountTimer = new SOSCountTimer(Const.STARTSOS_TIMER, 1000);
                            sosCountTimer.start();
                        }
                    }

                }
            }

        } else {
            // The touch listener is removed and a click listener set, so any tap reaches onClick,
            // which shows the inactive-account dialog.
            imgSos.setOnTouchListener(null);
            imgSos.setOnClickListener(this);
            imgSos.setImageResource(R.drawable.helpme_blue);
            setHelpMeTextWithColor(ContextCompat.getColor(getActivity(), R.color.color_blue), getString(R.string.helpMe));
            tvHeader.setText(getString(R.string.header4));
            tvSubHeader.setText(getString(R.string.sub_header4));
        }
        // The check-in bar gets its listeners whether or not the user is registered; only the sync
        // setting decides whether it is visible.
        tvCheckIN.setOnTouchListener(this);
        tvNote.setOnClickListener(this);
        if (SosApplication.getInstance().getSharedPreferences().getBoolean("PREF_SETTING_CHECKIN_SYNC", false))
            llCheckIn.setVisibility(View.VISIBLE);
        else
            llCheckIn.setVisibility(View.GONE);
    }

    /**
     * Called when the host shows or hides this fragment. On show, the activity's info and refresh
     * icons are hidden, the title is restored and the green or pink state is applied again, green
     * winning when both flags are set.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            ((MainActivity) getActivity()).getImgInfo().setVisibility(View.GONE);
            ((MainActivity) getActivity()).getImgRefrsh().setVisibility(View.GONE);
            ((MainActivity) getActivity()).setToolbarText(getString(R.string.page_help));
            if (SosApplication.getInstance().getSharedPreferences().getBoolean("PREF_ISGREENSTATE", false)) {
                activeSos();
            } else if (SosApplication.getInstance().getSharedPreferences().getBoolean("PREF_ISPINKSTATE", false))
                disableSOS();
            if (SosApplication.getInstance().getSharedPreferences().getBoolean("PREF_SETTING_CHECKIN_SYNC", false))
                llCheckIn.setVisibility(View.VISIBLE);
            else
                llCheckIn.setVisibility(View.GONE);

            if (SosApplication.getInstance().getSharedPreferences().getBoolean("PREF_SETTING_DISABLE_LOCK_SYNC", false)) {
                if (((MainActivity) getActivity()).getWakeLock() != null) {
                    ((MainActivity) getActivity()).getWakeLock().acquire();
                }
            } else {
                if (((MainActivity) getActivity()).getWakeLock() != null) {
                    if (((MainActivity) getActivity()).getWakeLock().isHeld()) {
                        ((MainActivity) getActivity()).getWakeLock().release();
                    }
                }
            }


        } else {
            // Hiding always releases a held wake lock, whatever the setting.
            if (((MainActivity) getActivity()).getWakeLock() != null) {
                if (((MainActivity) getActivity()).getWakeLock().isHeld()) {
                    ((MainActivity) getActivity()).getWakeLock().release();
                }
            }

        }
    }

    /**
     * The SOS image only reaches here when it has a click listener: after init for an unregistered
     * user or after changeButtonState for green, where a registered user's tap does nothing.
     */
    @Override
    public void onClick(View v) {
        if (v == imgSos) {
            if (!SosApplication.getInstance().getSharedPreferences().getBoolean("PREF_ISREGISTER", false))
                Utils.displayDialogNormalMessage(getString(R.string.app_name), getString(R.string.alert_fail_inactive), getActivity());
        } else if (v == tvNote) {
            /**
             * open note dialog.
             */
            displayCheckInNoteDialog();
        }
    }

    /**
     * Hold gestures: ACTION_DOWN starts a timer and ACTION_UP cancels it, so the action fires only
     * if the finger stays down for the whole timer. Returning true consumes ACTION_DOWN, which is
     * needed for ACTION_UP to be delivered here.
     */
    @Override
    public boolean onTouch(View v, MotionEvent motionEvent) {
        WriteLog.E("Mobile", "OnTouchAction" + motionEvent.getAction());
        if (v == imgSos) {

            // Green (alert active): holding for Const.STOPSOS_TIMER stops the alert.
            if (SosApplication.getInstance().getSharedPreferences().getBoolean("PREF_ISGREENSTATE", false) == true) {
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {

                    // A new timer replaces the field on every press; a release cancels only the
                    // latest one.
                    sosCancelServiceTimer = new SOSCancelServiceTimer(Const.STOPSOS_TIMER, 1000);
                    sosCancelServiceTimer.start();
                    imgSos.setImageResource(R.drawable.helpme_orange);
                    tvHeader.setText(getString(R.string.header2));
                    tvSubHeader.setText(getString(R.string.sub_header3));
                    setHelpMeTextWithColor(ContextCompat.getColor(getActivity(), R.color.color_orange), getString(R.string.Cancel));

                } else if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    if (sosCancelServiceTimer != null) {
                        sosCancelServiceTimer.cancel();
                    }
                    imgSos.setImageResource(R.drawable.helpme_green);
                    setHelpMeTextWithColor(ContextCompat.getColor(getActivity(), R.color.color_green), getString(R.string.Cancel));
                    tvHeader.setText(getString(R.string.header1));
                    tvSubHeader.setText(getString(R.string.sub_header3));
                }
            } else {

                // Idle: holding for Const.STARTSOS_TIMER sends the alert; actions other than down
                // and up, ACTION_CANCEL included, leave the timer running.
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    WriteLog.E("Mobile", "OnTouch ActionDown");
                    // Orange is shown only while iscancel is false; the flag is then cleared
                    // either way.
                    if (!iscancel) {
                        imgSos.setImageResource(R.drawable.helpme_orange);

                        setHelpMeTextWithColor(ContextCompat.getColor(getActivity(), R.color.color_orange), getString(R.string.helpMe));
                    }

                    if (iscancel)
                        iscancel = !iscancel;
                    imgSos.setTag("SOS");
                    tvHeader.setText(getString(R.string.header1));
                    tvSubHeader.setText(getString(R.string.sub_header5));

                    // The tag was just set to SOS, so only the green flag, false in this branch,
                    // decides whether the start countdown runs.
                    if ((imgSos.getTag() != null) && (!imgSos.getTag().toString().equalsIgnoreCase("SOS Cancel"))) {
                        if (SosApplication.getInstance().getSharedPreferences().getBoolean("PREF_ISGREENSTATE", false) == false) {
                            tvHeader.setText(getString(R.string.header2));
                            tvSubHeader.setText(getString(R.string.sub_header1));
                            sosCountTimer = new SOSCountTimer(Const.STARTSOS_TIMER, 1000);
                            sosCountTimer.start();
                        }
                    }

                } else if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    WriteLog.E("Mobile", "OnTouch ActionUp");
                    tvHeader.setText(getString(R.string.header1));
                    tvSubHeader.setText(getString(R.string.sub_header5));
                    imgSos.setImageResource(R.drawable.helpme_blue);
                    setHelpMeTextWithColor(ContextCompat.getColor(getActivity(), R.color.color_blue), getString(R.string.helpMe));
                    if (sosCountTimer != null)
                        sosCountTimer.cancel();

                }
            }


        } else if (v == tvCheckIN) {
            // Holding the bar for Const.STARTCHECKIN_TIMER sends a check-in; the bar turns orange
            // while held and blue on release.
            if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                WriteLog.E("Mobile", "OnTouch ActionDown");
                llCheckIn.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.color_orange));
                checkINCountTimer = new CheckINCountTimer(Const.STARTCHECKIN_TIMER, 1000);
                checkINCountTimer.start();

            } else if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                WriteLog.E("Mobile", "OnTouch ActionUp");
                llCheckIn.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.color_blue));

                if (checkINCountTimer != null)
                    checkINCountTimer.cancel();
            }
        }
        return true;
    }


    /**
     * Empty callbacks: connection use goes through the activity's GoogleApiClient, not through
     * these.
     */
    @Override
    public void onConnected(@Nullable Bundle bundle) {

    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onDataChanged(DataEventBuffer dataEventBuffer) {

    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }

    /**
     * Hold timer for starting an alert; ticks only log, and finishing calls callForStartSOS.
     */
    private class SOSCountTimer extends CountDownTimer {

        public SOSCountTimer(long startTime, long interval) {
            super(startTime, interval);
        }

        @Override
        public void onFinish() {
            callForStartSOS();
        }

        @Override
        public void onTick(long millisUntilFinished) {
            WriteLog.E("Mobie", "Time" + millisUntilFinished);

        }
    }

    /**
     * Applies a button state decided elsewhere, posting to the UI thread so it may be called from
     * any thread; getActivity must be non-null at the call. Values other than the four tested
     * leave the view unchanged.
     */
    public void changeButtonState(final int buttonstate) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (buttonstate == Const.BLUE_BUTTON) {
                    imgSos.setImageResource(R.drawable.helpme_blue);
                    setHelpMeTextWithColor(ContextCompat.getColor(getActivity(), R.color.color_blue), getString(R.string.helpMe));
                    imgSos.setEnabled(true);
                    // Blue keeps the touch listener for hold gestures and drops the click
                    // listener.
                    imgSos.setOnTouchListener(AlertFragment.this);
                    imgSos.setOnClickListener(null);

                } else if (buttonstate == 2) {
                    imgSos.setEnabled(true);
                    imgSos.setImageResource(R.drawable.helpme_orange);
                } else if (buttonstate == Const.GREEN_BUTTON) {
                    imgSos.setImageResource(R.drawable.helpme_green);
                    setHelpMeTextWithColor(ContextCompat.getColor(getActivity(), R.color.color_green), getString(R.string.Cancel));
                    imgSos.setEnabled(true);
                    imgSos.setOnTouchListener(AlertFragment.this);
                    tvHeader.setText(getString(R.string.header1));
                    tvSubHeader.setText(getString(R.string.sub_header3));
                    // Green sets both listeners; the click handler ignores a registered user's
                    // tap, so only the hold in onTouch acts.
                    imgSos.setOnClickListener(AlertFragment.this);
                } else if (buttonstate == Const.PINK_BUTTON) {
                    imgSos.setImageResource(R.drawable.helpme_pink);
                    setHelpMeTextWithColor(ContextCompat.getColor(getActivity(), R.color.color_pink), getString(R.string.Cancel));
                    // Pink disables the button, so no touch reaches the listeners until another
                    // state enables it.
                    imgSos.setEnabled(false);
                }
            }
        });

    }


    /**
     * Shows the locked pink state with remaining seconds; toSeconds truncates, so 4999 ms shows
     * "Locked for 4 seconds".
     */
    public void changeTimerTick(final Long time) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                tvHeader.setText(getString(R.string.header3));
                tvSubHeader.setText("Locked for " + TimeUnit.MILLISECONDS.toSeconds(time) + " seconds");
                imgSos.setImageResource(R.drawable.helpme_pink);
                imgSos.setEnabled(false);
                setHelpMeTextWithColor(ContextCompat.getColor(getActivity(), R.color.color_pink), getString(R.string.Cancel));
            }
        });
    }

    /**
     * The null check lets callers run before onCreateView has bound the label.
     */
    public void setHelpMeTextWithColor(int color, String helpText) {
        if (tvHelpMeText != null) {
            tvHelpMeText.setText(helpText);
            tvHelpMeText.setTextColor(color);
        }
    }

    /**
     * Switches to green (alert active): tells the wearable with the literal 1, updates the
     * home-screen widget, sets iscancel and tags the image "SOS Cancel".
     */
    public void activeSos() {
        imgSos.setOnTouchListener(this);
        imgSos.setEnabled(true);

        Utils.sendMessageforSync(Const.GREEN_BUTTON, 1, ((MainActivity) getActivity()).getmGoogleApiClient());
        imgSos.setImageResource(R.drawable.helpme_green);
        setHelpMeTextWithColor(ContextCompat.getColor(getActivity(), R.color.color_green), getString(R.string.Cancel));
        iscancel = true;
        imgSos.setTag("SOS Cancel");
        tvHeader.setText(getString(R.string.header1));
        tvSubHeader.setText(getString(R.string.sub_header3));
        Utils.updateAppWidgetStatus(getActivity(), Const.GREEN_BUTTON);
        // Without a connected Wearable API the flags are written here: green on, pink off.
        if (!((MainActivity) getActivity()).getmGoogleApiClient().hasConnectedApi(Wearable.API)) {
            SharedPreferences.Editor editor = SosApplication.getInstance().getSharedPreferences().edit();
            editor.putBoolean("PREF_ISGREENSTATE", true);
            editor.putBoolean("PREF_ISPINKSTATE", false);
            editor.commit();
        }

    }

    /**
     * Returns to blue and tells the wearable through sendMessageforCANCEL with false as its third
     * argument, where callForStopSOS passes true; the subheader is cleared to empty.
     */
    public void cancelSos() {
        Utils.sendMessageforCANCEL(Const.BLUE_BUTTON, 2, false, ((MainActivity) getActivity()).getmGoogleApiClient());

        imgSos.setImageResource(R.drawable.helpme_blue);
        setHelpMeTextWithColor(ContextCompat.getColor(getActivity(), R.color.color_blue), getString(R.string.helpMe));
        imgSos.setOnTouchListener(this);
        tvHeader.setText(getString(R.string.header1));
        tvSubHeader.setText("");
        iscancel = false;
        Utils.updateAppWidgetStatus(getActivity(), Const.BLUE_BUTTON);
        if (!((MainActivity) getActivity()).getmGoogleApiClient().hasConnectedApi(Wearable.API)) {
            SharedPreferences.Editor editor = SosApplication.getInstance().getSharedPreferences().edit();
            editor.putBoolean("PREF_ISGREENSTATE", false);
            editor.putBoolean("PREF_ISPINKSTATE", false);
            editor.commit();

            // The help alarm is cancelled by rebuilding its PendingIntent from the stored id; with
            // no stored id the code is 0 and only an alarm set with code 0 would match.
            _idhelp = SosApplication.getInstance().getSharedPreferences().getInt("PREF_ALARMHELPID", 0);
            Intent intenthelp = new Intent(getActivity(), HelpReceiver.class);
            sender_help = PendingIntent.getBroadcast(getActivity(), _idhelp, intenthelp, PendingIntent.FLAG_UPDATE_CURRENT);
            ALARM_HELP.cancel(sender_help);
        }

    }

    /**
     * Re-enters pink for a registered user whose pink flag is set, resuming the lock countdown
     * with the same rounding as onCreateView.
     */
    private void disableSOS() {
        if (SosApplication.getInstance().getSharedPreferences().getBoolean("PREF_ISREGISTER", false)) {
            if (SosApplication.getInstance().getSharedPreferences().getBoolean("PREF_ISPINKSTATE", false)) {
                tvHeader.setText(getString(R.string.header3));
                tvSubHeader.setText(getString(R.string.sub_header2));
                long timeDifference = System.currentTimeMillis() - SosApplication.getInstance().getSharedPreferences().getLong("PREF_ALARMDISABLETIME", 0);
                long updateTime = Const.DISABLESOS_TIMER - timeDifference;
                long modUpdateTiem = updateTime % 1000;
                updateTime = updateTime - modUpdateTiem;
                if (updateTime < Const.DISABLESOS_TIMER) {
                    // Any running countdown is cancelled first so that two timers don't write the
                    // header at once.
                    if (sosCancelTimer != null)
                        sosCancelTimer.cancel();
                    sosCancelTimer = new SOSCancelDisableTimer(updateTime, 1000);
                    sosCancelTimer.start();
                }
                imgSos.setEnabled(false);
                Utils.sendMessageforSync(Const.PINK_BUTTON, 3, ((MainActivity) getActivity()).getmGoogleApiClient());
                imgSos.setImageResource(R.drawable.helpme_pink);
                setHelpMeTextWithColor(ContextCompat.getColor(getActivity(), R.color.color_pink), getString(R.string.Cancel));
                imgSos.setTag("SOS Call schedule");
                if (!((MainActivity) getActivity()).getmGoogleApiClient().hasConnectedApi(Wearable.API)) {
                    SharedPreferences.Editor editor = SosApplication.getInstance().getSharedPreferences().edit();
                    editor.putBoolean("PREF_ISPINKSTATE", true);
                    editor.commit();
                }
            }

        }


    }

    /**
     * Lock countdown shown while pink: each tick shows whole seconds left, and finishing shows the
     * green image and header without changing preferences or re-enabling the button.
     */
    private class SOSCancelDisableTimer extends CountDownTimer {

        public SOSCancelDisableTimer(long startTime, long interval) {
            super(startTime, interval);
        }

        @Override
        public void onFinish() {
            tvHeader.setText(getString(R.string.header1));
            tvSubHeader.setText(getString(R.string.sub_header3));
            imgSos.setImageResource(R.drawable.helpme_green);
            setHelpMeTextWithColor(ContextCompat.getColor(getActivity(), R.color.color_green), getString(R.string.Cancel));
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Ticks stop touching the views once the fragment is detached, since getString needs
            // an attached fragment.
            if (getActivity() != null && isAdded()) {
                tvHeader.setText(getString(R.string.header3));
                tvSubHeader.setText("Locked for " + TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) + " seconds");
            }
        }
    }

    /**
     * Hold timer for stopping an active alert; finishing calls callForStopSOS.
     */
    private class SOSCancelServiceTimer extends CountDownTimer {

        public SOSCancelServiceTimer(long startTime, long interval) {
            super(startTime, interval);
        }

        @Override
        public void onFinish() {
            callForStopSOS();
        }

        @Override
        public void onTick(long millisUntilFinished) {
            WriteLog.E("Mobie", "Time" + millisUntilFinished);
        }
    }


    /**
     * Reports the cancel to the server and texts the predefined contact with the offline-cancel
     * message when there is no connection, the request fails, or the reply has settings.success
     * false.
     */
    private void cancelSoSService(final Context context) {
        if (Utils.isInternetAvail(context))
            RestClient.getInstance().getApiService().cancel(SosApplication.getInstance().getSharedPreferences().getString("PREF_ACCOUNT_ID", ""),
                    SosApplication.getInstance().getSharedPreferences().getString("PREF_GCM_REG_ID", ""), SosApplication.getInstance().getAndroid_id(), SosApplication.getInstance().getSharedPreferences().getString("PREF_CONTACTWITHCOUNTRYCODE", ""),
                    new RetrofitCallback<Response>() {
                        @Override
                        public void success(Response response, RestError restError) {
                            String res = Utils.getStringFromResponse(response);
                            // A body that isn't JSON or lacks settings.success throws, is printed,
                            // and sends no SMS.
                            try {
                                JSONObject jsonObject = new JSONObject(res);
                                if (!jsonObject.getJSONObject("settings").getBoolean("success"))
                                    Utils.sendSMS(SosApplication.getInstance().getPredefine_contact(), context.getString(R.string.alert_offline_cancel), context);
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }

                        @Override
                        public void failure(RestError restError) {
                            // On failure and offline, the SMS goes out only when a predefined
                            // contact is set.
                            if (!TextUtils.isEmpty(SosApplication.getInstance().getPredefine_contact()))
                                Utils.sendSMS(SosApplication.getInstance().getPredefine_contact(), context.getString(R.string.alert_offline_cancel), context);
                        }
                    });
        else if (!TextUtils.isEmpty(SosApplication.getInstance().getPredefine_contact()))
            Utils.sendSMS(SosApplication.getInstance().getPredefine_contact(), context.getString(R.string.alert_offline_cancel), context);

    }


    /**
     * Sends an alert for a registered user: notification, disabled pink button, wearable and
     * widget updates, a DisableListner alarm after the lock, the on-screen countdown and saved
     * state, then a call through Utils.makeCall. An unregistered user only sees the inactive
     * dialog.
     */
    public void callForStartSOS() {
        if (!SosApplication.getInstance().getSharedPreferences().getBoolean("PREF_ISREGISTER", false))
            Utils.displayDialogNormalMessage(getString(R.string.app_name), getString(R.string.alert_fail_inactive), getActivity());
        else {
            Utils.sendAlertnotification(getActivity(), getString(R.string.aler_sendsos));
            imgSos.setEnabled(false);
            Utils.sendMessageforHelp(Const.PINK_BUTTON, 3, ((MainActivity) getActivity()).getmGoogleApiClient());
            Utils.updateAppWidgetStatus(getActivity(), Const.PINK_BUTTON);
            imgSos.setImageResource(R.drawable.helpme_pink);
            setHelpMeTextWithColor(ContextCompat.getColor(getActivity(), R.color.color_pink), getString(R.string.Cancel));
            imgSos.setTag("SOS Call schedule");
            tvHeader.setText(getString(R.string.header3));
            tvSubHeader.setText(getString(R.string.sub_header2));
            // Request codes come from the clock cast to int, which keeps the low 32 bits and may
            // be negative; the help code is two above the disable code.
            _idDisable = (int) System.currentTimeMillis();
            _idhelp = (int) System.currentTimeMillis() + 2;

            Calendar c = Calendar.getInstance();
            // Calendar.add takes an int, so the lock length is added as an int of milliseconds to
            // the current time.
            c.add(Calendar.MILLISECOND, Const.DISABLESOS_TIMER);

            Intent intent = new Intent(getActivity(), DisableListner.class);
            sender_Disable = PendingIntent.getBroadcast(getActivity(), _idDisable, intent, PendingIntent.FLAG_UPDATE_CURRENT);

            // From KitKat, AlarmManager.set may defer delivery, so setExact is used to fire at the
            // exact time.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                ALARM_DISABLE.setExact(AlarmManager.RTC_WAKEUP, c.getTimeInMillis(),
                        sender_Disable);
            } else {
                ALARM_DISABLE.set(AlarmManager.RTC_WAKEUP, c.getTimeInMillis(),
                        sender_Disable);
            }

            sosCancelTimer = new SOSCancelDisableTimer(Const.DISABLESOS_TIMER, 1000);
            sosCancelTimer.start();


            // Saved so that onCreateView and disableSOS can resume the countdown and
            // callForStopSOS can rebuild the disable PendingIntent to cancel it.
            SharedPreferences.Editor editor = SosApplication.getInstance().getSharedPreferences().edit();
            editor.putInt("PREF_ALARMDISABLEID", _idDisable);
            editor.putBoolean("PREF_ISPINKSTATE", true);
            editor.putLong("PREF_ALARMDISABLETIME", System.currentTimeMillis());
            editor.commit();

            // Without a connected Wearable API, a help alarm is set for the current time so
            // HelpReceiver runs almost at once.
            if (!((MainActivity) getActivity()).getmGoogleApiClient().hasConnectedApi(Wearable.API)) {
                SharedPreferences.Editor editor1 = SosApplication.getInstance().getSharedPreferences().edit();
                editor1.putBoolean("PREF_ISPINKSTATE", true);
                // A stored help id is reused so repeated alerts keep one PendingIntent; 0 means
                // none is stored yet and a new clock-based id is taken.
                if (SosApplication.getInstance().getSharedPreferences().getInt("PREF_ALARMHELPID", 0) == 0) {
                    _idhelp = (int) System.currentTimeMillis() + 2;
                } else {
                    _idhelp = SosApplication.getInstance().getSharedPreferences().getInt("PREF_ALARMHELPID", 0);
                }
                editor1.putInt("PREF_ALARMHELPID", _idhelp);

                Intent intenthelp = new Intent(getActivity(), HelpReceiver.class);
                sender_help = PendingIntent.getBroadcast(getActivity(), _idhelp, intenthelp, PendingIntent.FLAG_UPDATE_CURRENT);

                // Any earlier help alarm with this id is cancelled before the new one is set.
                ALARM_HELP.cancel(sender_help);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    ALARM_HELP.setExact(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(),
                            sender_help);
                } else {
                    ALARM_HELP.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(),
                            sender_help);
                }
                // The help id and pink flag are committed only after the alarm is set.
                editor1.commit();
            }

            // The call is placed last, after state and alarms are saved.
            Utils.makeCall(SosApplication.getInstance(), getActivity());

        }
    }

    /**
     * Ends an active alert for a registered user: cancels the mobile, help and disable alarms from
     * stored ids, stops location updates, tells the wearable, clears the green flag and shows
     * blue. The pink flag is not changed here.
     */
    public void callForStopSOS() {
        if (SosApplication.getInstance().getSharedPreferences().getBoolean("PREF_ISREGISTER", false)) {

            Utils.sendAlertnotification(getActivity(), getString(R.string.alert_sos_cancel));
            _id = SosApplication.getInstance().getSharedPreferences().getInt("ALARMID_MOBILE", 0);
            Intent intent = new Intent(getActivity(), AlarmReceiver.class);
            sender = PendingIntent.getBroadcast(getActivity(), _id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            _idhelp = SosApplication.getInstance().getSharedPreferences().getInt("PREF_ALARMHELPID", 0);
            Intent intenthelp = new Intent(getActivity(), HelpReceiver.class);
            sender_help = PendingIntent.getBroadcast(getActivity(), _idhelp, intenthelp, PendingIntent.FLAG_UPDATE_CURRENT);
            _idDisable = SosApplication.getInstance().getSharedPreferences().getInt("PREF_ALARMDISABLEID", 0);
            sender_Disable = PendingIntent.getBroadcast(getActivity(), _idDisable, new Intent(getActivity(), DisableListner.class), PendingIntent.FLAG_UPDATE_CURRENT);
            // Each cancel matches only if the receiver class and request code equal those used
            // when the alarm was set.
            ALARM.cancel(sender);
            ALARM_HELP.cancel(sender_help);
            ALARM_DISABLE.cancel(sender_Disable);
            ((MainActivity) getActivity()).stopLocationUpdate();

            Utils.sendMessageforCANCEL(Const.BLUE_BUTTON, 2, true, ((MainActivity) getActivity()).getmGoogleApiClient());
            imgSos.setOnTouchListener(this);
            imgSos.setImageResource(R.drawable.helpme_blue);
            setHelpMeTextWithColor(ContextCompat.getColor(getActivity(), R.color.color_blue), getString(R.string.helpMe));
            SharedPreferences.Editor editor = SosApplication.getInstance().getSharedPreferences().edit();
            editor.putBoolean("PREF_ISGREENSTATE", false);
            editor.commit();
            tvHeader.setText(getString(R.string.header1));
            tvSubHeader.setText(getString(R.string.sub_header5));
            iscancel = false;
            Utils.updateAppWidgetStatus(getActivity(), Const.BLUE_BUTTON);

            // The server is told of the cancel only when no Wearable API is connected.
            if (!((MainActivity) getActivity()).getmGoogleApiClient().hasConnectedApi(Wearable.API)) {
                cancelSoSService(getActivity());
            }
        }
    }

    /**
     * Toggle for an event from outside the screen: green stops the alert, pink does nothing, and
     * idle starts an alert at once with no hold timer.
     */
    public void getHeadsetEvent() {
        if (SosApplication.getInstance().getSharedPreferences().getBoolean("PREF_ISREGISTER", false)) {
            if (SosApplication.getInstance().getSharedPreferences().getBoolean("PREF_ISGREENSTATE", false))
                callForStopSOS();
            else if (SosApplication.getInstance().getSharedPreferences().getBoolean("PREF_ISPINKSTATE", false))
                return;

            else
                callForStartSOS();
        } else
            Utils.displayDialogNormalMessage(getString(R.string.app_name), getString(R.string.alert_fail_inactive), getActivity());
    }

    /**
     * Hold timer for the check-in bar; finishing calls checkIn.
     */
    private class CheckINCountTimer extends CountDownTimer {

        public CheckINCountTimer(long startTime, long interval) {
            super(startTime, interval);
        }

        @Override
        public void onFinish() {
            checkIn();
        }

        @Override
        public void onTick(long millisUntilFinished) {
            WriteLog.E("Mobie", "Time" + millisUntilFinished);
        }
    }


    /**
     * Sends a check-in with the saved note and a "lat,lng" string, such as "12.5,-3.25", from the
     * live location, or from the last saved location when there is none.
     */
    private void checkIn() {
        String location = "";
        if (!TextUtils.isEmpty(SosApplication.getInstance().getSharedPreferences().getString("PREF_CHECKIN_MESSAGE", ""))) {
            note = SosApplication.getInstance().getSharedPreferences().getString("PREF_CHECKIN_MESSAGE", "");
        }

        if (SosApplication.getInstance().getCurrentLocation() != null) {
            location = SosApplication.getInstance().getCurrentLocation().getLatitude()
                    + ","
                    + SosApplication.getInstance().getCurrentLocation().getLongitude();
        } else {
            // With no live or saved location, the zero default string is sent.
            location = SosApplication.getInstance().getSharedPreferences().getString("PREF_LOCATION", "00.00000,00.00000");
        }

        if (Utils.isInternetAvail(getActivity())) {
            // The location is copied to a final local so the anonymous callback can put it in the
            // SMS text.
            final String s = location;
            RestClient.getInstance().getApiService().checkIn(SosApplication.getInstance().getSharedPreferences().getString("PREF_ACCOUNT_ID", ""),
                    SosApplication.getInstance().getSharedPreferences().getString("PREF_GCM_REG_ID", ""), SosApplication.getInstance().getAndroid_id(), SosApplication.getInstance().getSharedPreferences().getString("PREF_CONTACTWITHCOUNTRYCODE", ""),
                    location, note, new RetrofitCallback<Response>() {
                        @Override
                        public void success(Response response, RestError restError) {
                            String res = Utils.getStringFromResponse(response);
                            try {
                                JSONObject jsonObject = new JSONObject(res);

                                // When the server reports failure, an SMS goes to the predefined
                                // contact, and the success toast is still shown after it.
                                if (!jsonObject.getJSONObject("settings").getBoolean("success"))
                                    Utils.sendSMSForCheck(SosApplication.getInstance().getPredefine_contact(), SosApplication.getInstance().getString(R.string.alert_offline_checkIN, s), SosApplication.getInstance());

                                Toast.makeText(SosApplication.getInstance(), SosApplication.getInstance().getString(R.string.checkin_press_success),
                                        Toast.LENGTH_LONG).show();
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }

                        @Override
                        public void failure(RestError restError) {
                            // On request failure the SMS is sent only when a predefined contact is
                            // set; the same test guards the offline path below.
                            if (!TextUtils.isEmpty(SosApplication.getInstance().getPredefine_contact()))
                                Utils.sendSMSForCheck(SosApplication.getInstance().getPredefine_contact(), SosApplication.getInstance().getString(R.string.alert_offline_checkIN, s), SosApplication.getInstance());

                        }
                    });
        } else if (!TextUtils.isEmpty(SosApplication.getInstance().getPredefine_contact()))
            Utils.sendSMSForCheck(SosApplication.getInstance().getPredefine_contact(), getActivity().getString(R.string.alert_offline_checkIN, location), getActivity());
    }

    /**
     * Edits the saved check-in note in a full-width, untitled dialog with a live length counter.
     * Save stores the text and Save and send also runs checkIn; empty text is refused with a
     * message and the dialog stays open.
     */
    private void displayCheckInNoteDialog() {
        final Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Touches outside don't close the dialog, so only a valid save dismisses it.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setContentView(R.layout.dialog_note);
        WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        dialog.getWindow().setAttributes(params);
        // A transparent window background lets the layout draw its own shape.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        final EditText etTitle = (EditText) dialog.findViewById(R.id.dialog_note_et_message);
        TextView tvSave = (TextView) dialog.findViewById(R.id.dialog_note_tvSave);
        TextView tvSaveSend = (TextView) dialog.findViewById(R.id.dialog_note_tvSaveSend);
        final TextView tvCharacterCount = (TextView) dialog.findViewById(R.id.dialog_note_tvCount);
        // This local shadows the note field; the field itself is only filled in checkIn.
        String note = SosApplication.getInstance().getSharedPreferences().getString("PREF_CHECKIN_MESSAGE", "");
        etTitle.setText(note);
        // The maximum is only the text shown in the counter; the count itself is the current text length.
        if (TextUtils.isEmpty(note))
            tvCharacterCount.setText(String.valueOf(0) + "/" + Const.MAX_NOTE_CHARATER_COUNT);
        else
            tvCharacterCount.setText(String.valueOf(note.length()) + "/" + Const.MAX_NOTE_CHARATER_COUNT);

        etTitle.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The counter shows the current length over the maximum, so typing "hello" shows 5
                // before the slash.
                tvCharacterCount.setText(String.valueOf(s.length()) + "/" + Const.MAX_NOTE_CHARATER_COUNT);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        tvSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!TextUtils.isEmpty(etTitle.getText().toString())) {
                    SharedPreferences.Editor editor = SosApplication.getInstance().getSharedPreferences().edit();
                    editor.putString("PREF_CHECKIN_MESSAGE", etTitle.getText().toString());
                    editor.commit();
                    dialog.dismiss();
                } else
                    Utils.displayDialogNormalMessage(getString(R.string.app_name), getString(R.string.alert_enter_valid_text), getActivity());

            }
        });
        tvSaveSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!TextUtils.isEmpty(etTitle.getText().toString())) {
                    SharedPreferences.Editor editor = SosApplication.getInstance().getSharedPreferences().edit();
                    editor.putString("PREF_CHECKIN_MESSAGE", etTitle.getText().toString());
                    editor.commit();
                    // checkIn runs after the commit, so it reads the new text from preferences
                    // into the note field.
                    checkIn();
                    dialog.dismiss();
                } else
                    Utils.displayDialogNormalMessage(getString(R.string.app_name), getString(R.string.alert_enter_valid_text), getActivity());

            }
        });

        dialog.show();
    }

    /**
     * ACTION_DISABLEBUTTON re-enters pink through disableSOS, which checks the flags itself;
     * ACTION_NORMAlBLUEBUTTON resets the view to blue without changing preferences. Actions are
     * matched ignoring case.
     */
    BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equalsIgnoreCase("ACTION_DISABLEBUTTON")) {
                disableSOS();
            } else if (intent.getAction().equalsIgnoreCase("ACTION_NORMAlBLUEBUTTON")) {
                imgSos.setOnTouchListener(AlertFragment.this);
                imgSos.setImageResource(R.drawable.helpme_blue);
                setHelpMeTextWithColor(ContextCompat.getColor(getActivity(), R.color.color_blue), getString(R.string.helpMe));
                tvHeader.setText(getString(R.string.header1));
                tvSubHeader.setText(getString(R.string.sub_header5));
            }
        }
    };

}
