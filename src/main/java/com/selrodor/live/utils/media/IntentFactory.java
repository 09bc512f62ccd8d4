package com.selrodor.live.utils.media;

import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class IntentFactory {

    public static Intent viewUri(@NonNull String url) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    }

    /**
     * Creates intent that asks user to open map (installed on user device) with specified coordinates
     * @param lat latitude
     * @param lng longitude
     * @param label - custom label: title, etc
     * @param labelDetails - unused
     * @return configured intent
     */
    public static Intent geoIntent(double lat, double lng, @Nullable String label, @Nullable String labelDetails) {
        // Coordinates go in the query and the label in parentheses: 40.7, -74.0 and "Stage A" give
        // geo:0,0?q=40.7,-74.0(Stage%20A). labelDetails is not used.
        Uri uri = Uri.parse("geo:0,0?q=" + lat + "," + lng + (TextUtils.isEmpty(label) ? "" : ('(' + Uri.encode(label) + ')')));
        return new Intent(Intent.ACTION_VIEW, uri);
    }
}
