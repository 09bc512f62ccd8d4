package com.bridania.master.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

/**
 * STAND-IN for the host library's analytics service, which is outside this project: it only logs
 * what would have been sent, so that the calling code runs.
 */
public final class AnalyticsManagerVersion4 {

    private static final String TAG = "Analytics";

    private AnalyticsManagerVersion4() {
    }

    public static void trackScreenView(final Context context, final String screenName) {
        Log.d(TAG, "screen view: " + screenName);
    }

    public static void trackEvent(final Context context, final String action, final Bundle attributes) {
        Log.d(TAG, "event: " + action + " " + attributes);
    }
}
