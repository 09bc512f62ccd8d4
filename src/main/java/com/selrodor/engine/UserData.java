package com.selrodor.engine;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;

import java.util.UUID;

/**
 * The engine's record of this installation: an id made on the first setup and kept from then on.
 */
class UserData {

    private static final String PREFERENCES = "cue_engine_user_data";
    private static final String KEY_USER_ID = "user_id";

    static synchronized void init(@NonNull Context context) {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        if (!preferences.contains(KEY_USER_ID)) {
            preferences.edit().putString(KEY_USER_ID, UUID.randomUUID().toString()).apply();
        }
    }
}
