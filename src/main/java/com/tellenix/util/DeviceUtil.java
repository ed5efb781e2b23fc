/*
 * Fills a request parameter map with device details: a per-install random UUID, the model name
 * from a device-name library, and a fixed device label. The UUID is created on first use and
 * stored in private shared preferences, so later calls return the same value until the app data is
 * cleared.
 */
package com.tellenix.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.jaredrummler.android.device.DeviceName;

import java.util.Map;
import java.util.UUID;

public class DeviceUtil {

    private static final String DEVICE_UUID_PREF_FILE_KEY = "DEVICE_UUID";
    private static final String DEVICE_UUID_PREF_DEVICE_UUID_KEY = "deviceUUID";

    private static String getID(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(DEVICE_UUID_PREF_FILE_KEY, Context.MODE_PRIVATE);
        String udid = prefs.getString(DEVICE_UUID_PREF_DEVICE_UUID_KEY, null);
        // apply() writes to disk asynchronously, but the in-memory preferences already hold the
        // value, so a second call in the same process reads the same UUID.
        if (udid == null) {
            udid = UUID.randomUUID().toString();
            prefs.edit().putString(DEVICE_UUID_PREF_DEVICE_UUID_KEY, udid).apply();
        }
        return udid;
    }

    public static void populateDeviceParams(Context context, Map<String, String> params) {
        params.put("device_id", getID(context));
        params.put("device_model", DeviceName.getDeviceName());
        params.put("device_name", "Android device");
    }
}
