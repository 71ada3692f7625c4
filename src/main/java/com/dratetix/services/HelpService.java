/*
 * Handles each queued intent on the IntentService worker thread to flush pending SOS traffic. It
 * reads the SMS inbox and, when registered, collects messages starting with MYSOSFAMILYSOS. It
 * then scans the failed messages stored in the database. If any is under 24 hours old and is not
 * the offline-cancel text, verifyDevice runs once: it sends the help request to the server, or
 * falls back to an SMS with the location to the predefined contact. The collected SMS and every
 * stored failed message are deleted afterwards, whatever the outcome.
 */
package com.dratetix.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.dratetix.R;
import com.dratetix.SosApplication;
import com.dratetix.common.Utils;
import com.dratetix.model.SMSModel;
import com.dratetix.model.SMSObject;
import com.dratetix.retrofit.RestClient;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Description: It's a service which come for Help purpose
 */
public class HelpService extends IntentService {
    private ArrayList<SMSModel> failedMsgList;
    private ArrayList<SMSObject> msmsList = new ArrayList<>();

    public HelpService() {
        super("HelpService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        failedMsgList = SosApplication.getInstance().getDatabaseHelper().getSMSList();
        ArrayList<SMSObject> smslist = Utils.readSMS(this);
        for (int i = 0; i < smslist.size(); i++) {
            // Without registration nothing is collected, so no inbox message is deleted at the
            // end.
            if (SosApplication.getInstance().getSharedPreferences().getBoolean("PREF_ISREGISTER", false)) {
                if (smslist.get(i).get_msg().startsWith("MYSOSFAMILYSOS")) {
                    msmsList.add(smslist.get(i));
                }
            }
        }

        for (int i = 0; i < failedMsgList.size(); i++) {
            // only messages from the last 24 hours
            if ((System.currentTimeMillis() - Long.parseLong(failedMsgList.get(i).getTime())) <= 86400000L) {
                // Messages equal to the offline-cancel text, compared ignoring case, never trigger
                // verification.
                if (!failedMsgList.get(i).getMsg().equalsIgnoreCase(getString(R.string.alert_offline_cancel))) {
                    verifyDevice(HelpService.this);
                    // The break limits verification to one call per intent, however many messages
                    // qualify.
                    break;
                }
            }
        }
        // Deletion runs after verification and does not depend on its result.
        for (int i = 0; i < msmsList.size(); i++) {
            Utils.deleteSms(msmsList.get(i).get_id(), this);
        }
        for (int i = 0; i < failedMsgList.size(); i++) {
            // Rows are deleted by their time value, so all stored messages go, including those
            // older than 24 hours and cancel messages.
            SosApplication.getInstance().getDatabaseHelper().deleteSMS(failedMsgList.get(i).getTime());
        }
    }

    /**
     * It's verify the device
     *
     * @param context Application context
     */
    private synchronized void verifyDevice(Context context) {
        String location = "";
        if (SosApplication.getInstance().getCurrentLocation() != null) {
            // The location is "latitude,longitude" from the current fix, or else the last string
            // saved under PREF_LOCATION.
            location = SosApplication.getInstance().getCurrentLocation().getLatitude() + "," + SosApplication.getInstance().getCurrentLocation().getLongitude();
        } else {
            location = SosApplication.getInstance().getSharedPreferences().getString("PREF_LOCATION", "00.00000,00.00000");
        }
        // With no connection the server is skipped and the SMS goes straight to the predefined
        // contact, if one is set.
        if (Utils.isInternetAvail(context)) {
            try {
                // The Retrofit call is synchronous, which works here because onHandleIntent
                // already runs off the main thread.
                Response response = RestClient.getInstance().getApiService().help(SosApplication.getInstance().getSharedPreferences().getString("PREF_ACCOUNT_ID", ""), SosApplication.getInstance().getSharedPreferences().getString("PREF_GCM_REG_ID", ""), SosApplication.getInstance().getAndroid_id(), SosApplication.getInstance().getSharedPreferences().getString("PREF_CONTACTWITHCOUNTRYCODE", ""), String.valueOf(1), location);
                String res = Utils.getStringFromResponse(response);
                JSONObject jobj = new JSONObject(res);
                JSONObject settings = jobj.getJSONObject("settings");
                // The server answered but reported failure, so the location is sent by SMS
                // instead.
                if (!settings.getBoolean("success")) {
                    String msg = context.getString(R.string.alert_offline_location, location);
                    Utils.sendSMS(SosApplication.getInstance().getPredefine_contact(), msg, context);
                }
            } catch (RetrofitError | JSONException e) {
                // A failed request, or an answer without the settings, is sent by SMS as offline.
                e.printStackTrace();
                if (!TextUtils.isEmpty(SosApplication.getInstance().getPredefine_contact())) {
                    Utils.sendSMS(SosApplication.getInstance().getPredefine_contact(), context.getString(R.string.alert_offline_location, location), context);
                }
            } catch (Exception e) {
                // Any other exception is only logged, and no SMS is sent.
                e.printStackTrace();
            }
        } else {
            if (!TextUtils.isEmpty(SosApplication.getInstance().getPredefine_contact())) {
                String msg = context.getString(R.string.alert_offline_location, location);
                Utils.sendSMS(SosApplication.getInstance().getPredefine_contact(), msg, context);
            }
        }
    }
}
