/*
 * Turns a center and a radius in metres into a map camera update that frames that circle, with
 * 16dp of padding.
 */
package com.selrodor.live.utils.geo;

import android.content.Context;

import androidx.annotation.NonNull;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraBounds {

    private static final double METERS_PER_DEGREE_LATITUDE = 111320d;
    private static final int PADDING_DP = 16;

    private CameraBounds() {
    }

    /**
     * @return a camera update that frames the circle of the given radius around the center
     */
    @NonNull
    public static CameraUpdate circleBounds(@NonNull Context context, @NonNull LatLng center, int radiusMeters) {
        // One degree of latitude spans about 111,320 m, so a 1,000 m radius gives about 0.00898
        // degrees.
        double latitudeDelta = radiusMeters / METERS_PER_DEGREE_LATITUDE;
        // A degree of longitude shrinks by cos(latitude). At 60 degrees the cosine is 0.5, so the
        // same radius needs twice the latitude delta in longitude; near the poles the cosine
        // approaches zero and the delta grows without bound.
        double longitudeDelta = latitudeDelta / Math.cos(Math.toRadians(center.latitude));
        LatLngBounds bounds = new LatLngBounds(
                new LatLng(center.latitude - latitudeDelta, center.longitude - longitudeDelta),
                new LatLng(center.latitude + latitudeDelta, center.longitude + longitudeDelta));
        // Converts 16dp to pixels; at density 2.0 that is 32 px.
        int padding = (int) (PADDING_DP * context.getResources().getDisplayMetrics().density);
        return CameraUpdateFactory.newLatLngBounds(bounds, padding);
    }
}
