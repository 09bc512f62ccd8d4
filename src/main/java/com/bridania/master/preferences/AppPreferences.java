/*
 * Read-only settings taken from integer resources rather than stored values, so they change only
 * with the app's resources. Instances come from PreferencesFactory because the constructor is
 * package-private.
 */
package com.bridania.master.preferences;

import android.content.Context;

import com.bridania.master.R;

/**
 * The app's settings, from its resources.
 */
public class AppPreferences {

    private final Context context;

    AppPreferences(final Context context) {
        this.context = context;
    }

    public int getScavengerHuntScansToWin() {
        return context.getResources().getInteger(R.integer.scavenger_hunt_scans_to_win);
    }

    public int getAppId() {
        return context.getResources().getInteger(R.integer.app_id);
    }
}
