/*
 * Scavenger-hunt progress kept in the poi_explore_preferences file. Setters write with apply, so
 * they return before the disk write finishes, and every flag reads false until it has been set.
 */
package com.bridania.master.preferences;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The scavenger hunt's progress: started, coupon used, and which POIs are verified.
 */
public class PoiExplorePreferences {

    private static final String KEY_STARTED_EXPLORING = "user_has_started_exploring";
    private static final String KEY_USED_COUPON = "user_has_used_coupon";
    /**
     * Prefix of one key per POI: id 42 is stored under poi_verified_42.
     */
    private static final String KEY_POI_VERIFIED = "poi_verified_";

    private final SharedPreferences preferences;

    PoiExplorePreferences(final Context context) {
        preferences = context.getSharedPreferences("poi_explore_preferences", Context.MODE_PRIVATE);
    }

    public boolean getUserHasStartedExploring() {
        return preferences.getBoolean(KEY_STARTED_EXPLORING, false);
    }

    public void setUserHasStartedExploring(final boolean started) {
        preferences.edit().putBoolean(KEY_STARTED_EXPLORING, started).apply();
    }

    public boolean getUserHasUsedCoupon() {
        return preferences.getBoolean(KEY_USED_COUPON, false);
    }

    public void setUserHasUsedCoupon(final boolean used) {
        preferences.edit().putBoolean(KEY_USED_COUPON, used).apply();
    }

    public boolean getIsPOIVerified(final long poiId) {
        return preferences.getBoolean(KEY_POI_VERIFIED + poiId, false);
    }

    /**
     * This setter takes the id as a String while the getter takes a long. Both build the key by
     * concatenation, so "42" here and 42 there meet at the same key, but "042" would not.
     */
    public void setIsPOIVerified(final String poiId, final boolean verified) {
        preferences.edit().putBoolean(KEY_POI_VERIFIED + poiId, verified).apply();
    }
}
