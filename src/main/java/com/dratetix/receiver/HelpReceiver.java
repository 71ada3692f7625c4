/*
 * Sends one help request per alarm broadcast, using the live fix or else the last one stored under
 * PREF_LOCATION. When a network is connected, the request goes through RestClient with the account
 * id, registration id, ANDROID_ID and contact number. A reply whose settings.success is false, a
 * reply that is not the expected JSON, or a failed call falls back to an SMS with the location.
 * With no network, the SMS goes out directly if a predefined contact is stored.
 */
package com.dratetix.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.dratetix.R;
import com.dratetix.SosApplication;
import com.dratetix.common.Const;
import com.dratetix.common.Utils;
import com.dratetix.retrofit.RestClient;
import com.dratetix.retrofit.RestError;
import com.dratetix.retrofit.RetrofitCallback;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit.client.Response;

/**
 * The help alarm that every SOS start sets for now: sends the help request with the location, or
 * texts the location to the predefined contact when offline, refused or failed.
 */
public class HelpReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, Intent intent) {
        final String location;
        if (SosApplication.getInstance().getCurrentLocation() != null) {
            location = SosApplication.getInstance().getCurrentLocation().getLatitude() + "," + SosApplication.getInstance().getCurrentLocation().getLongitude();
        } else {
            // The default is used only before any fix has been stored; setCurrentLocation writes
            // the same "lat,long" form that is read here.
            location = SosApplication.getInstance().getSharedPreferences().getString(Const.PREF_LOCATION, "00.00000,00.00000");
        }
        // Built once before the request, so the offline branch and both callbacks send the same
        // text.
        final String message = context.getString(R.string.alert_offline_location, location);
        // Only a connected network is checked here; an unreachable server ends in failure and the
        // SMS fallback.
        if (Utils.isInternetAvail(context)) {
            RestClient.getInstance().getApiService().help(SosApplication.getInstance().getSharedPreferences().getString(Const.PREF_ACCOUNT_ID, ""),
                    SosApplication.getInstance().getSharedPreferences().getString(Const.PREF_GCM_REG_ID, ""), SosApplication.getInstance().getAndroid_id(),
                    SosApplication.getInstance().getSharedPreferences().getString(Const.PREF_CONTACTWITHCOUNTRYCODE, ""),
                    String.valueOf(Const.NORMAL_HELP_STATUS), location, new RetrofitCallback<Response>() {
                        @Override
                        public void success(Response response, RestError restError) {
                            String res = Utils.getStringFromResponse(response);
                            try {
                                // The reply must be JSON with a settings object holding success;
                                // when success is true nothing more is sent.
                                if (!new JSONObject(res).getJSONObject("settings").getBoolean("success"))
                                    Utils.sendSMS(SosApplication.getInstance().getPredefine_contact(), message, context);
                            } catch (JSONException e) {
                                // An answer without the settings counts as a failed request.
                                failure((RestError) null);
                            } catch (Exception e) {
                                // Any other error is only printed, and no SMS goes out.
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void failure(RestError restError) {
                            // An empty contact means none has been verified and stored yet, so
                            // nothing is sent.
                            if (!TextUtils.isEmpty(SosApplication.getInstance().getPredefine_contact()))
                                Utils.sendSMS(SosApplication.getInstance().getPredefine_contact(), message, context);
                        }
                    });
        } else if (!TextUtils.isEmpty(SosApplication.getInstance().getPredefine_contact())) {
            Utils.sendSMS(SosApplication.getInstance().getPredefine_contact(), message, context);
        }
    }
}
