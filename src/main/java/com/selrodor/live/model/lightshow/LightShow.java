/*
 * Gson-mapped light-show trigger holding its service, its flash sequence, the alert title, body
 * and button text, and an optional winner message; getType always returns TYPE_LIGHTSHOW.
 */
package com.selrodor.live.model.lightshow;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.selrodor.live.model.CUEService;
import com.selrodor.live.model.CUETriggerable;
import com.google.gson.annotations.SerializedName;

import java.util.Collections;
import java.util.List;

public class LightShow implements CUETriggerable {

    @SerializedName("service")
    private CUEService service;

    @Nullable
    @SerializedName("lightShowJson")
    private List<Flash> sequence;

    @SerializedName("alertTitle")
    private String alertTitle;

    @SerializedName("alertBody")
    private String alertBody;

    @SerializedName("alertButtonTitle")
    private String alertButtonTitle;

    @SerializedName("winnerMessage")
    @Nullable
    private String winnerMessage;

    @Override
    public CUEService getService() {
        return service;
    }

    @Override
    public int getType() {
        return TYPE_LIGHTSHOW;
    }

    /**
     * Never returns null. A missing sequence gives an empty list; otherwise the result is a
     * read-only view, where add or remove throws UnsupportedOperationException but later changes
     * to the field's list still show through.
     */
    @NonNull
    public List<Flash> getSequence() {
        if (sequence != null) {
            return Collections.unmodifiableList(sequence);
        }
        return Collections.emptyList();
    }

    public String getAlertTitle() {
        return alertTitle;
    }

    public String getAlertBody() {
        return alertBody;
    }

    public String getAlertButtonTitle() {
        return alertButtonTitle;
    }

    @Nullable
    public String getWinnerMessage() {
        return winnerMessage;
    }
}
