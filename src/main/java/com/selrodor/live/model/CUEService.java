/*
 * One service record from JSON: an integer id exposed as getId, a dateModified long, and its
 * trigger array returned as stored, null when absent.
 */
package com.selrodor.live.model;

import com.google.gson.annotations.SerializedName;

public class CUEService {

    @SerializedName("serviceId")
    private int serviceId;
    @SerializedName("dateModified")
    private long modifiedDate;
    @SerializedName("triggers")
    private CUETrigger[] triggers;

    public int getId() {
        return serviceId;
    }

    public long getModifiedDate() {
        return modifiedDate;
    }

    public CUETrigger[] getTriggers() {
        return triggers;
    }
}
