/*
 * Gson-mapped step of a light-show sequence: a type, start time, duration, color strings, an
 * optional URL and extension, and float settings such as percentage, the three probabilities,
 * intensity and volume. Color strings are parsed into ints only on the first getColors call and
 * are then cached in colorCache.
 */
package com.selrodor.live.model.lightshow;

import android.graphics.Color;

import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

public class Flash {

    @SerializedName("type")
    @CueTimelineType
    private short type;

    @SerializedName("time")
    private long startTime;

    @SerializedName("duration")
    private float duration;

    @Nullable
    @SerializedName("colors")
    private String[] colors;

    @Nullable
    @SerializedName("url")
    private String url;

    @Nullable
    @SerializedName("extension")
    private Integer extension;

    @SerializedName("percentage")
    private float percentage;

    @SerializedName("primaryProb")
    private float primaryProb;

    @SerializedName("secondaryProb")
    private float secondaryProb;

    @SerializedName("tertiaryProb")
    private float tertiaryProb;

    @SerializedName("intensity")
    private float intensity;

    @SerializedName("volume")
    private float volume;

    /**
     * Null until getColors first runs while colors is non-null.
     */
    private int[] colorCache;

    @CueTimelineType
    public short getType() {
        return type;
    }

    public long getStartTime() {
        return startTime;
    }

    /**
     * Duration is scaled by 1000 and truncated, so 0.5 gives 500, while startTime is returned
     * unscaled.
     */
    public long getDuration() {
        return (long) (duration * 1000);
    }

    /**
     * Returns null when there are no colors; otherwise parses each string with Color.parseColor
     * and hands back the same cached array on later calls, so changes a caller makes to it
     * persist.
     */
    @Nullable
    public int[] getColors() {
        if (colors == null) {
            return null;
        }
        if (colorCache == null) {
            colorCache = new int[colors.length];
            for (int i = 0; i < colors.length; i++) {
                colorCache[i] = Color.parseColor(colors[i]);
            }
        }
        return colorCache;
    }

    @Nullable
    public String getUrl() {
        return url;
    }

    @Nullable
    public Integer getExtension() {
        return extension;
    }

    public float getPercentage() {
        return percentage;
    }

    public float getPrimaryProb() {
        return primaryProb;
    }

    public float getSecondaryProb() {
        return secondaryProb;
    }

    public float getTertiaryProb() {
        return tertiaryProb;
    }

    public float getIntensity() {
        return intensity;
    }

    public float getVolume() {
        return volume;
    }
}
