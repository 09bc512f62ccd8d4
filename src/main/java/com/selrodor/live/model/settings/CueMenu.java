/*
 * Gson-mapped menu settings with five menu texts and three flags. The getter names differ from the
 * JSON keys: getOne through getFive read menuTextOne through menuTextFive, isShowMic reads
 * showMicView, and isInsctuctional reads showInstructional. Absent keys leave the strings null and
 * the flags false.
 */
package com.selrodor.live.model.settings;

import com.google.gson.annotations.SerializedName;

public class CueMenu {

    @SerializedName("menuTextOne")
    private String menuTextOne;
    @SerializedName("menuTextTwo")
    private String menuTextTwo;
    @SerializedName("menuTextThree")
    private String menuTextThree;
    @SerializedName("menuTextFour")
    private String menuTextFour;
    @SerializedName("menuTextFive")
    private String menuTextFive;
    @SerializedName("hideDemo")
    private boolean hideDemo;
    @SerializedName("showMicView")
    private boolean showMicView;
    @SerializedName("showInstructional")
    private boolean showInstructional;

    public String getOne() {
        return menuTextOne;
    }

    public String getTwo() {
        return menuTextTwo;
    }

    public String getThree() {
        return menuTextThree;
    }

    public String getFour() {
        return menuTextFour;
    }

    public String getFive() {
        return menuTextFive;
    }

    public boolean isHideDemo() {
        return hideDemo;
    }

    public boolean isShowMic() {
        return showMicView;
    }

    public boolean isInsctuctional() {
        return showInstructional;
    }
}
