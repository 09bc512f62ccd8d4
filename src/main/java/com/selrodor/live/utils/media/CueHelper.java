/*
 * Static helpers, never instantiated, that read client settings from string resources, open a mail
 * chooser, read the device's Android ID and look up trigger symbols in a triggerable's service.
 * The three trigger methods share one pattern: they walk triggerable.getService().getTriggers() in
 * order and stop at the first trigger whose symbol equals the requested one, so when two triggers
 * share a symbol only the first counts.
 */
package com.selrodor.live.utils.media;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.selrodor.live.R;
import com.selrodor.live.model.CUETrigger;
import com.selrodor.live.model.CUETriggerable;

import java.util.List;

/**
 * Helper class to:
 * - get some info about device
 * - work with triggers
 */
public class CueHelper {

    private static final String TAG = "g";

    private CueHelper() {}

    /**
     * Opens a chooser over apps that accept a plain-text send, prefilled with one recipient and
     * the subject from resources.
     */
    public static void sendEmail(@NonNull Context context, @NonNull String email) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{email});
        intent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.email_subject));

        context.startActivity(Intent.createChooser(intent, "Send mail..."));
    }

    @NonNull
    public static String getEndpointUrl(@NonNull Context context) {
        String key = getApiKey(context);

        if (key == null) {
            throw new IllegalStateException("Please add API key: <string name=\"cue_client_api_key\">API KEY HERE</string>");
        }

        // The API key is passed as the format argument of the endpoint URL template resource.
        return context.getString(R.string.cue_endpoint_url_template, key);
    }

    public static boolean isDemoKey(@NonNull Context context) {
        return "YOUR_DEMO_API_KEY".equals(CueHelper.getApiKey(context));
    }

    @NonNull
    public static String getApiKey(@NonNull Context context) {
        return context.getString(R.string.cue_client_api_key);
    }

    @NonNull
    @SuppressLint("HardwareIds")
    public static String getAndroidId(@NonNull Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * Adds the matching trigger's offset to the given time, e.g. triggerTime 1000 and offset 250
     * give 1250; when no trigger has the symbol the result is 0, not triggerTime.
     */
    public static long getTriggerTime(@NonNull CUETriggerable triggerable, @NonNull String trigger, long triggerTime) {
        for (CUETrigger cueTrigger : triggerable.getService().getTriggers()) {
            if (cueTrigger.getSymbol().equals(trigger)) {
                return triggerTime + cueTrigger.getTimeOffset();
            }
        }

        return 0;
    }

    /**
     * A null or empty symbol returns false before the service is touched.
     */
    public static boolean hasTrigger(@NonNull CUETriggerable triggerable, @Nullable String triggerSymbol) {
        if (TextUtils.isEmpty(triggerSymbol)) {
            return false;
        }

        for (CUETrigger trigger : triggerable.getService().getTriggers()) {
            if (trigger.getSymbol().equals(triggerSymbol)) {
                return true;
            }
        }

        return false;
    }

    /**
     * True as soon as any listed symbol equals any trigger's symbol; a null or empty list yields
     * false.
     */
    public static boolean hasAnyTrigger(@NonNull CUETriggerable triggerable, @Nullable List<String> triggerSymbols) {
        if (triggerSymbols == null || triggerSymbols.isEmpty()) {
            return false;
        }

        for (CUETrigger trigger : triggerable.getService().getTriggers()) {
            for (String triggerSymbol : triggerSymbols) {
                if (trigger.getSymbol().equals(triggerSymbol)) {
                    return true;
                }
            }
        }

        return false;
    }
}
