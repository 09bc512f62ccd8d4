/*
 * Gson-mapped button of a UPN. Its action decides which of url or the location fields is used when
 * the button is clicked, and the JSON key "long" is mapped to lng.
 */
package com.selrodor.live.model.upn;

import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

public class CUEUpnButton {
    @SerializedName("title")
    private String title;
    /**
     * UpnController.onButtonClick compares this with "openUrl", "openMaps" and "dismiss" and
     * ignores any other value.
     */
    @SerializedName("action")
    private String action;
    @SerializedName("url")
    private String url;

    @SerializedName("lat")
    private double lat;
    @SerializedName("long")
    private double lng;
    @SerializedName("locationTitle")
    @Nullable
    private String locationTitle;
    @SerializedName("locationSubtitle")
    @Nullable
    private String locationSubtitle;


    public String getTitle() {
        return title;
    }

    public String getAction() {
        return action;
    }

    public String getUrl() {
        return url;
    }

    public double getLat() {
        return lat;
    }

    public double getLng() {
        return lng;
    }

    @Nullable
    public String getLocationTitle() {
        return locationTitle;
    }

    @Nullable
    public String getLocationSubtitle() {
        return locationSubtitle;
    }
}
