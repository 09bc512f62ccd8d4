/*
 * Wraps a private SharedPreferences file that holds the user's access token and whether the
 * shipped-tickets warning has been shown. Writes use apply, so they return at once and reach disk
 * in the background.
 */
package com.bridania.eventbrite;

import android.content.Context;
import android.content.SharedPreferences;

public class EventbritePreferences {
    private SharedPreferences prefs;

    public EventbritePreferences(Context context) {
        prefs = context.getSharedPreferences("eventbrite_preferences", Context.MODE_PRIVATE);
    }

    public void saveEventbriteUserToken(String token) {
        // Passing null removes the key, after which getEventbriteUserToken returns null.
        prefs.edit().putString("eventbrite_user_token", token).apply();
    }

    public String getEventbriteUserToken() {
        return prefs.getString("eventbrite_user_token", null);
    }

    public void saveEventbriteShownWarningDialog(boolean shown) {
        prefs.edit().putBoolean("eventbrite_shown_warning_dialog", shown).apply();
    }

    public boolean hasShownEventbriteWarningDialog() {
        return prefs.getBoolean("eventbrite_shown_warning_dialog", false);
    }
}
