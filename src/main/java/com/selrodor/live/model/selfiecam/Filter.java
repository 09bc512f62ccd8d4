/*
 * Name and URL of one selfie-camera filter, filled by Gson from the name and url keys or by the
 * constructor.
 */
package com.selrodor.live.model.selfiecam;

import com.google.gson.annotations.SerializedName;

public class Filter {

    @SerializedName("name")
    private String name;

    @SerializedName("url")
    private String url;

    public Filter(String name, String url) {
        this.name = name;
        this.url = url;
    }

    public String getName() {
        return name;
    }

    public String getUrl() {
        return url;
    }
}
