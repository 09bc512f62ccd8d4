/*
 * Read-only view of the social_preferences file. isFacebookLoggedIn reads false until other code
 * stores true under facebook_logged_in, since this class offers no setter.
 */
package com.bridania.master.preferences;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The user's social sign-ins.
 */
public class SocialPreferences {

    private final SharedPreferences preferences;

    SocialPreferences(final Context context) {
        preferences = context.getSharedPreferences("social_preferences", Context.MODE_PRIVATE);
    }

    public boolean isFacebookLoggedIn() {
        return preferences.getBoolean("facebook_logged_in", false);
    }
}
