package com.bridania.master.preferences;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * Preferences shared by every part of the app.
 */
public class GlobalPreferences {

    private static final String KEY_DEVICE_ID = "device_id";

    private final SharedPreferences preferences;

    GlobalPreferences(final Context context) {
        preferences = context.getSharedPreferences("global_preferences", Context.MODE_PRIVATE);
    }

    /**
     * @return this installation's id, made on first use and kept from then on
     */
    public String getDeviceId() {
        String deviceId = preferences.getString(KEY_DEVICE_ID, null);
        if (deviceId == null) {
            deviceId = UUID.randomUUID().toString();
            preferences.edit().putString(KEY_DEVICE_ID, deviceId).apply();
        }
        return deviceId;
    }
}
