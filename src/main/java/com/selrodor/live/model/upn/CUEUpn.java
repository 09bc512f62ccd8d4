/*
 * Gson-mapped description of one UPN trigger target: its kind string, the service that holds its
 * triggers, its buttons, and the content for each kind (an image list with optional auto-swipe, a
 * URL, or a map location). The getters turn second-based JSON values into milliseconds and report
 * the triggerable type as 1.
 */
package com.selrodor.live.model.upn;

import androidx.annotation.Nullable;

import com.selrodor.live.model.CUEService;
import com.selrodor.live.model.CUETriggerable;
import com.google.gson.annotations.SerializedName;

import java.util.Collections;
import java.util.List;

public class CUEUpn implements CUETriggerable {
    @SerializedName("type")
    private String type;

    @SerializedName("service")
    private CUEService service;


    @SerializedName("buttons")
    private List<CUEUpnButton> buttons;
    /**
     * Boxed so that a missing key stays null and getCooldown can tell an absent cooldown from a
     * zero one.
     */
    @SerializedName("cooldown_seconds")
    @Nullable
    private Float cooldownSeconds;

    @SerializedName("images")
    @Nullable
    private List<String> images;
    @SerializedName("autoSwipe")
    private boolean autoSwipe;
    @SerializedName("autoSwipeDuration_seconds")
    private float autoSwipeDurationSeconds;

    @SerializedName("url")
    @Nullable
    private String url;

    @SerializedName("lat")
    private double lat;
    /**
     * The JSON key "long" is mapped to lng here.
     */
    @SerializedName("long")
    private double lng;
    @SerializedName("locationTitle")
    @Nullable
    private String locationTitle;
    @SerializedName("locationSubtitle")
    @Nullable
    private String locationSubtitle;


    @Override
    public CUEService getService() {
        return service;
    }

    public String getUpnType() {
        return type;
    }

    public List<CUEUpnButton> getButtons() {
        return buttons;
    }

    /**
     * Returns the cooldown in milliseconds, or -1 when the JSON had no cooldown. The cast
     * truncates, so 2.5 seconds gives 2500 and 0.0004 gives 0.
     */
    public long getCooldown() {
        if (cooldownSeconds != null) {
            return (long) (1000 * cooldownSeconds);
        }

        return -1;
    }

    @Nullable
    public List<String> getImages() {
        // Callers get a read-only view and cannot change the parsed list; null is passed through
        // when the key was absent.
        if (images != null) {
            return Collections.unmodifiableList(images);
        } else {
            return null;
        }
    }

    public boolean isAutoSwipe() {
        return autoSwipe;
    }

    /**
     * A missing key leaves the primitive at 0, which gives a 0 ms interval; 1.5 seconds gives
     * 1500.
     */
    public long getAutoSwipeDuration() {
        return (long) (1000 * autoSwipeDurationSeconds);
    }

    @Nullable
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

    @Override
    public int getType() {
        return 1;
    }
}
