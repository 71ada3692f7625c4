package com.dratetix.phonewithcountrycode;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.util.Locale;

public class PhoneUtils {

    /**
     * The phone's region, e.g. "GB", from its network, else its SIM; null when neither is known.
     */
    public static String getCountryRegionFromPhone(Context context) {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager == null)
            return null;
        String region = telephonyManager.getNetworkCountryIso();
        if (TextUtils.isEmpty(region))
            region = telephonyManager.getSimCountryIso();
        return TextUtils.isEmpty(region) ? null : region.toUpperCase(Locale.US);
    }
}
