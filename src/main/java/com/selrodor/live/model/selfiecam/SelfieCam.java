/*
 * Gson-mapped selfie-camera trigger: its service, a bottom image URL, delay and duration, an
 * optional filter list, share and title texts, and an optional forwarding URL, title and body.
 * getType always returns TYPE_SELFIECAM.
 */
package com.selrodor.live.model.selfiecam;

import androidx.annotation.Nullable;

import com.selrodor.live.model.CUEService;
import com.selrodor.live.model.CUETriggerable;
import com.google.gson.annotations.SerializedName;

import java.util.Collections;
import java.util.List;

public class SelfieCam implements CUETriggerable {

    @SerializedName("service")
    private CUEService service;

    @SerializedName("bottomImageURL")
    private String bottomImageUrl;

    @SerializedName("delay")
    private float delay;

    @SerializedName("duration")
    private float duration;

    @Nullable
    @SerializedName("filterJson")
    private List<Filter> filters;

    /**
     * Gson leaves this false when the key is absent.
     */
    @SerializedName("hasNoFilterOption")
    private boolean noFilterOption;

    @SerializedName("shareText")
    private String shareText;

    @SerializedName("titleText")
    private String titleText;

    /**
     * The three forwarding fields are optional and stay null when absent.
     */
    @Nullable
    @SerializedName("forwardingURL")
    private String forwardingUrl;

    @Nullable
    @SerializedName("forwardingTitle")
    private String forwardingTitle;

    @Nullable
    @SerializedName("forwardingBody")
    private String forwardingBody;

    @Override
    public CUEService getService() {
        return service;
    }

    @Override
    public int getType() {
        return TYPE_SELFIECAM;
    }

    /**
     * Scaled by 1000 and truncated, so 2.5 gives 2500; getDelay does the same.
     */
    public long getDuration() {
        return (long) (duration * 1000);
    }

    public long getDelay() {
        return (long) (delay * 1000);
    }

    public String getBottomImageUrl() {
        return bottomImageUrl;
    }

    /**
     * Unlike LightShow.getSequence, a missing list gives null rather than an empty list, so
     * callers must check for null; otherwise the list comes back as a read-only view.
     */
    @Nullable
    public List<Filter> getFilters() {
        if (filters != null) {
            return Collections.unmodifiableList(filters);
        }
        return null;
    }

    public String getTitleText() {
        return titleText;
    }

    public String getShareText() {
        return shareText;
    }

    public boolean hasNoFilterOption() {
        return noFilterOption;
    }

    @Nullable
    public String getForwardingURL() {
       return forwardingUrl;
    }

    @Nullable
    public String getForwardingTitle(){
       return forwardingTitle;
    }

    @Nullable
    public String getForwardingBody() {
        return forwardingBody;
    }
}
