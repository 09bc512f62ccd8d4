/*
 * Gson-mapped pairing of a symbol string with a time offset.
 */
package com.selrodor.live.model;

import com.google.gson.annotations.SerializedName;

public class CUETrigger {

    @SerializedName("symbolString")
    private String symbol;

    @SerializedName("timeOffset")
    private float timeOffset;

    public String getSymbol() {
        return symbol;
    }

    /**
     * The offset is scaled by 1000 and truncated, so 1.5 gives 1500.
     */
    public long getTimeOffset() {
        return (long) (timeOffset * 1000);
    }
}
