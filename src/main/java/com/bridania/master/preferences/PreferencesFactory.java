/*
 * Builds a new preference object on every call from the context held by ContextHelper, so
 * ContextHelper.init must have run first. The objects hold no values of their own, so separate
 * instances read and write the same stored data.
 */
package com.bridania.master.preferences;

import com.bridania.master.util.ContextHelper;

/**
 * Hands out the app's preference groups, each stored in the application's shared preferences.
 */
public final class PreferencesFactory {

    private PreferencesFactory() {
    }

    public static AppPreferences getActiveAppPreferences() {
        return new AppPreferences(ContextHelper.getApplicationContext());
    }

    public static PoiExplorePreferences getActivePoiExplorePreferences() {
        return new PoiExplorePreferences(ContextHelper.getApplicationContext());
    }

    public static SocialPreferences getActiveSocialPreferences() {
        return new SocialPreferences(ContextHelper.getApplicationContext());
    }

    public static GlobalPreferences getGlobalPreferences() {
        return new GlobalPreferences(ContextHelper.getApplicationContext());
    }
}
