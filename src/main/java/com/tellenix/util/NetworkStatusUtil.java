/*
 * Reads the SIM's country code from the system TelephonyManager, obtained through the app context,
 * and returns it in lower case.
 */
package com.tellenix.util;

import android.content.Context;
import android.telephony.TelephonyManager;

public class NetworkStatusUtil {

    private static TelephonyManager getTelephonyManager(Context context) {
        return (TelephonyManager) WaveApp.get(context).getAppContextForSystemServices().getSystemService(Context.TELEPHONY_SERVICE);
    }

    public static String getSimCountryIso(Context context) {
        return getTelephonyManager(context).getSimCountryIso().toLowerCase();
    }
}
