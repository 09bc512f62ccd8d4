/*
 * Sends analytics calls as in-process broadcasts. Each method builds an Intent with a fixed
 * action, puts its data in extras and sends it through the context's LocalBroadcastManager, so
 * only receivers registered in this process for that action see it.
 */
package com.selrodor.live.analytics;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.Map;

/**
 * Static methods that broadcast analytics events, errors and breadcrumbs
 * through {@link LocalBroadcastManager}.
 */
public class Analytics {

    public static void trackEvent(@NonNull Context context, @NonNull AnalyticsEvent event) {
        Intent intent = new Intent("com.selrodor.live.analytics.TRACK_EVENT");
        intent.putExtra("cue:analytics:name", event.getName());

        Map<String, String> properties = event.getProperties();
        for (String key : properties.keySet()) {
            // Property keys become extra names as they are, so a property keyed
            // "cue:analytics:name" replaces the event name written above.
            intent.putExtra(key, properties.get(key));
        }

        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    public static void trackError(@NonNull Context context, @NonNull String message) {
        Analytics.trackError(context, message, null);
    }

    public static void trackError(@NonNull Context context, @NonNull String message, @Nullable Throwable error) {

        Intent intent = new Intent("com.selrodor.live.analytics.TRACK_ERROR");
        intent.putExtra("cue:error:message", message);
        intent.putExtra("cue:error:throwable", error);

        LocalBroadcastManager.getInstance(context)
                .sendBroadcast(intent);
    }

    public static void setBreadcrumb(@NonNull Context context, @NonNull String key, @Nullable String value) {
        Intent intent = new Intent("com.selrodor.live.analytics.SET_BREADCRUMB");
        // The breadcrumb key is the extra name itself; closeCamera sends null values, which put
        // the key with no value.
        intent.putExtra(key, value);

        LocalBroadcastManager.getInstance(context)
                .sendBroadcast(intent);
    }
}
