/*
 * Holds a configuration document that Gson fills from the JSON keys named in each @SerializedName,
 * and hands the values to callers through getters. Most getters return the stored field unchanged.
 * A missing key therefore shows up as null for strings, arrays, objects and boxed Booleans, and as
 * the initializer (or false) for primitive booleans. Four timing getters turn optional Float
 * values into longs scaled by 1000, and fall back to fixed defaults when the key is absent.
 * getMenuTexts gathers five separate menu fields into one fresh array, and getServices leads on to
 * the nested service lists in CUEServices.
 */
package com.selrodor.live.model;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.selrodor.live.model.settings.CUEEngineConfig;
import com.selrodor.live.model.settings.CueInstructions;
import com.selrodor.live.model.settings.CueMenu;
import com.selrodor.live.model.settings.SelfieCamInstructionalView;
import com.google.gson.annotations.SerializedName;

@Keep
public class CUEData {
    /**
     * Fallbacks for the four timing getters when their JSON value is missing. They are already in
     * the getters' output unit, so they skip the multiply by 1000: a missing rankQueryDelayTime
     * yields 20000, and a configured 20 yields the same 20000.
     */
    private static final long DEFAULT_RANK_QUESRY_DELAY = 20000;
    private static final long DEFAULT_RANK_QUEARY_RETRY_INTERVAL = 5000;
    private static final long DEFAULT_RANK_QUEARY_TIMEOUT = 47000;
    private static final long DEFAULT_TRIVIA_MAX_DELAY = 3000;

    /**
     * Read from the Android-specific key, and null when the JSON has no such key, so callers of
     * getEngineConfig must check before use.
     */
    @SerializedName("engineConfigAndroid")
    @Nullable
    private CUEEngineConfig mEngineConfig;
    /**
     * Not marked nullable, yet Gson leaves it null when the key is absent, so getServices can
     * return null too.
     */
    @SerializedName("services")
    private CUEServices mServices;
    /**
     * The text fields below get the JSON strings as they stand, with no trimming or checking here,
     * and each stays null when its key is missing.
     */
    @SerializedName("title")
    @Nullable
    private String mTitle;
    @SerializedName("substitle")
    @Nullable
    private String mSubtitle;
    @SerializedName("body")
    @Nullable
    private String mBody;
    @SerializedName("email")
    @Nullable
    private String mEmail;
    /**
     * These five fields are read only through getMenuTexts, which returns them together in this
     * order.
     */
    @SerializedName("menuTextOne")
    @Nullable
    private String mMenuTextOne;
    @SerializedName("menuTextTwo")
    @Nullable
    private String mMenuTextTwo;
    @SerializedName("menuTextThree")
    @Nullable
    private String mMenuTextThree;
    @SerializedName("menuTextFour")
    @Nullable
    private String mMenuTextFour;
    @SerializedName("menuTextFive")
    @Nullable
    private String mMenuTextFive;
    @SerializedName("fomo")
    @Nullable
    private String mFomo;
    @SerializedName("fomobutton")
    @Nullable
    private String mFomoButton;
    @SerializedName("disclaimer")
    @Nullable
    private String mDisclaimer;
    @SerializedName("directions")
    @Nullable
    private String mDirections;
    /**
     * The footer has three columns, each with its own title and body key, giving six independent
     * nullable strings.
     */
    @SerializedName("footerlefttitle")
    @Nullable
    private String mFooterLeftTitle;
    @SerializedName("footercentertitle")
    @Nullable
    private String mFooterCenterTitle;
    @SerializedName("footerrighttitle")
    @Nullable
    private String mFooterRightTitle;
    @SerializedName("footerleftbody")
    @Nullable
    private String mFooterLeftBody;
    @SerializedName("footercenterbody")
    @Nullable
    private String mFooterCenterBody;
    @SerializedName("footerrightbody")
    @Nullable
    private String mFooterRightBody;
    /**
     * URL strings are stored as given, with no parsing or validation in this class.
     */
    @SerializedName("linkURL")
    @Nullable
    private String mLinkUrl;
    @SerializedName("useSpinner")
    @Nullable
    private boolean mUseSpinner;
    /**
     * Kept as a string with no number parsing here, so whatever formatting the JSON uses reaches
     * callers unchanged; the same holds for mDiffMin.
     */
    @SerializedName("winningPercentage")
    @Nullable
    private String mWinningPercentage;
    @SerializedName("diffMin")
    @Nullable
    private String mDiffMin;
    /**
     * Version strings in the order of the JSON array; null, not empty, when the key is missing.
     */
    @SerializedName("versions")
    @Nullable
    private String[] mVersions;

    /**
     * Boxed so that a missing key (null) can be told apart from an explicit false.
     */
    @SerializedName("showListenerLabel")
    @Nullable
    private Boolean mShowListenerLabel;
    @SerializedName("listenerLabelText")
    @Nullable
    private String mListenerLabelText;

    /**
     * Four strings under the unavailable keys come first, then three under the unavailableUpdate
     * keys; each has its own getter and may be null.
     */
    @SerializedName("unavailableTitle")
    @Nullable
    private String mUnavailableTitle;
    @SerializedName("unavailableText")
    @Nullable
    private String mUnavailableText;
    @SerializedName("unavailableButtonText")
    @Nullable
    private String mUnavailableButtonText;
    @SerializedName("unavailableDirectionsText")
    @Nullable
    private String mUnavailableDirectionsText;

    @SerializedName("unavailableUpdateTitle")
    @Nullable
    private String mUnavailableUpdateTitle;
    @SerializedName("unavailableUpdateText")
    @Nullable
    private String mUnavailableUpdateText;
    @SerializedName("unavailableUpdateButtonText")
    @Nullable
    private String mUnavailableUpdateButtonText;

    @SerializedName("demoText")
    @Nullable
    private String mDemoText;
    /**
     * This initializer applies when the key is absent, because Gson builds this class through its
     * implicit no-argument constructor, which runs field initializers.
     */
    @SerializedName("demoTriggerSingle")
    private boolean mDemoTriggerSingle = false;
    @SerializedName("demoTrackURL")
    @Nullable
    private String mDemoTrackUrl;

    /**
     * Three trigger strings come first, then three matching URL strings below, one pair each for
     * light show, selfie cam and trivia.
     */
    @SerializedName("demoTriggerLightShow")
    @Nullable
    private String mDemoTriggerLightShow;
    @SerializedName("demoTriggerSelfieCam")
    @Nullable
    private String mDemoTriggerSelfieCam;
    @SerializedName("demoTriggerTrivia")
    @Nullable
    private String mDemoTriggerTrivia;

    @SerializedName("demoTriggerLightShowUrl")
    @Nullable
    private String mDemoTriggerLightShowUrl;
    @SerializedName("demoTriggerSelfieCamUrl")
    @Nullable
    private String mDemoTriggerSelfieCamUrl;
    @SerializedName("demoTriggerTriviaUrl")
    @Nullable
    private String mDemoTriggerTriviaUrl;

    /**
     * When a key is missing, light show, selfie cam and trivia default to true, while messaging
     * and DJ mode default to false. An explicit JSON value replaces the default.
     */
    @SerializedName("demoLightShow")
    private boolean demoLightShow = true;
    @SerializedName("demoSelfieCam")
    private boolean demoSelfieCam = true;
    @SerializedName("demoTrivia")
    private boolean demoTrivia = true;
    @SerializedName("demoMessaging")
    private boolean demoMessaging = false;
    @SerializedName("demoDJMode")
    private boolean demoDJMode = false;

    @SerializedName("WhatIsTextTitle")
    @Nullable
    private String mWhatIsTextTitle;
    @SerializedName("WhatIsText")
    @Nullable
    private String mWhatIsText;

    @SerializedName("whenTextTitle")
    @Nullable
    private String mWhenTextTitle;
    @SerializedName("whenText")
    @Nullable
    private String mWhenText;
    @SerializedName("whenTextBold")
    @Nullable
    private String mWhenTextBold;

    /**
     * Boxed Booleans, so getShowMicViewDismissButton and getShowMicView return null when the key
     * is absent; unboxing that null straight into a boolean throws NullPointerException.
     */
    @SerializedName("showMicViewDismissButton")
    @Nullable
    private Boolean mShowMicViewDismissButton;
    @SerializedName("showMicView")
    @Nullable
    private Boolean mShowMicView;
    @SerializedName("shouldShowMicView")
    @Nullable
    private boolean mShouldShowMicView;

    /**
     * The same null-versus-false rule applies to these three camera flags, read from keys with the
     * CUE prefix.
     */
    @SerializedName("CUEtakephotosenabled")
    @Nullable
    private Boolean mTakePhotosEnabled;
    @SerializedName("CUEusefrontcamera")
    @Nullable
    private Boolean mUseFrontCamera;
    @SerializedName("CUEaskedpermissionForAutomaticPhotosPressedAllow")
    @Nullable
    private Boolean mAskedPermissionForAutomaticPhotosPressedAllow;

    /**
     * Title and body pair for the photo permission prompt, each nullable on its own.
     */
    @SerializedName("photoPermissionTitle")
    @Nullable
    private String mPhotoPermissionTitle;
    @SerializedName("photoPermissionBody")
    @Nullable
    private String mPhotoPermissionBody;

    /**
     * Two title/text pairs come from the JSON, the second for the selfie variant.
     */
    @SerializedName("automaticPhotographyTextTitle")
    @Nullable
    private String mAutomaticPhotographyTextTitle;
    @SerializedName("automaticPhotographyText")
    @Nullable
    private String mAutomaticPhotographyText;
    @SerializedName("automaticPhotographySelfieTextTitle")
    @Nullable
    private String mAutomaticPhotographySelfieTextTitle;
    @SerializedName("automaticPhotographySelfieText")
    @Nullable
    private String mAutomaticPhotographySelfieText;

    @SerializedName("listenerLabelTextAndroid")
    @Nullable
    private String mListenerLabelTextAndroid;

    /**
     * These mic view texts come from keys with an Android suffix, which the Java names drop.
     */
    @SerializedName("micViewTitleAndroid")
    @Nullable
    private String mMicViewTitle;
    @SerializedName("micViewSecondaryTitleAndroid")
    @Nullable
    private String mMicViewSecondaryTitle;
    @SerializedName("micViewBodyAndroid")
    @Nullable
    private String mMicViewBody;
    @SerializedName("micViewFooterAndroid")
    @Nullable
    private String mMicViewFooter;

    /**
     * Boxed, so it is null when missing. The Android-suffixed keys below give a title plus three
     * left and three right body lines.
     */
    @SerializedName("showInstructional")
    @Nullable
    private Boolean mShowInstructional;
    @SerializedName("instructionalViewTitleAndroid")
    @Nullable
    private String mInstructionalViewTitle;
    @SerializedName("instructionalViewBodyLeft1Android")
    @Nullable
    private String mInstructionalViewBodyLeft1;
    @SerializedName("instructionalViewBodyLeft2Android")
    @Nullable
    private String mInstructionalViewBodyLeft2;
    @SerializedName("instructionalViewBodyLeft3Android")
    @Nullable
    private String mInstructionalViewBodyLeft3;
    @SerializedName("instructionalViewBodyRight1Android")
    @Nullable
    private String mInstructionalViewBodyRight1;
    @SerializedName("instructionalViewBodyRight2Android")
    @Nullable
    private String mInstructionalViewBodyRight2;
    @SerializedName("instructionalViewBodyRight3Android")
    @Nullable
    private String mInstructionalViewBodyRight3;

    /**
     * The selfie cam instructional texts use keys with the SC_ prefix, and this view has only
     * right-hand body lines.
     */
    @SerializedName("SC_instructionalViewTitle")
    @Nullable
    private String mSelfiecamInstructionalViewTitle;
    @SerializedName("SC_instructionalViewBodyRight1")
    @Nullable
    private String mSelfiecamInstructionalViewBodyRight1;
    @SerializedName("SC_instructionalViewBodyRight2")
    @Nullable
    private String mSelfiecamInstructionalViewBodyRight2;
    @SerializedName("SC_instructionalViewBodyRight3")
    @Nullable
    private String mSelfiecamInstructionalViewBodyRight3;

    /**
     * Stored as Floats so that fractions are allowed. The getters multiply by 1000 and cast, so
     * 2.5 becomes 2500, and null selects the defaults.
     */
    @SerializedName("rankQueryDelayTime")
    @Nullable
    private Float mRankQueryDelayTime;
    @SerializedName("rankQueryRetryInterval")
    @Nullable
    private Float mRankQueryRetryInterval;
    @SerializedName("rankerQueryTimeout")
    @Nullable
    private Float mRankerQueryTimeout;

    @SerializedName("triviaMaxDelayTime")
    @Nullable
    private Float mTriviaMaxDelayTime;
    /**
     * FAQ entries in JSON array order, each a title/body pair; null rather than an empty array
     * when the key is missing.
     */
    @SerializedName("FAQ")
    @Nullable
    private CUEFaq[] mFaqs;

    @SerializedName("fomoAlt")
    @Nullable
    private String mFomoAlt;
    @SerializedName("linkURLAlt")
    @Nullable
    private String mLinkUrlAlt;
    @SerializedName("disclaimerAlt")
    @Nullable
    private String mDisclaimerAlt;

    @SerializedName("sections")
    @Nullable
    private String mSections;

    private SelfieCamInstructionalView mSelfieCamInstructionalView;
    private CueInstructions mTriviaInstructions;
    private CueMenu mMenu;

    /**
     * Returns the stored engine config object itself, not a copy.
     */
    @Nullable
    public CUEEngineConfig getEngineConfig() {
        return mEngineConfig;
    }

    public CUEServices getServices() {
        return mServices;
    }

    @Nullable
    public String getTitle() {
        return mTitle;
    }

    @Nullable
    public String getSubtitle() {
        return mSubtitle;
    }

    @Nullable
    public String getBody() {
        return mBody;
    }

    @Nullable
    public String getEmail() {
        return mEmail;
    }

    /**
     * Builds a new five-element array on every call, in order one through five. The array is never
     * null, but any entry is null when its key was missing, and writing into the array does not
     * change this object.
     */
    @NonNull
    public String[] getMenuTexts() {
        return new String[] {
                mMenuTextOne,
                mMenuTextTwo,
                mMenuTextThree,
                mMenuTextFour,
                mMenuTextFive,
        };
    }

    @Nullable
    public String getFomo() {
        return mFomo;
    }

    @Nullable
    public String getFomoButton() {
        return mFomoButton;
    }

    @Nullable
    public String getDisclaimer() {
        return mDisclaimer;
    }

    @Nullable
    public String getFooterLeftTitle() {
        return mFooterLeftTitle;
    }

    @Nullable
    public String getFooterCenterTitle() {
        return mFooterCenterTitle;
    }

    @Nullable
    public String getFooterRightTitle() {
        return mFooterRightTitle;
    }

    @Nullable
    public String getFooterLeftBody() {
        return mFooterLeftBody;
    }

    @Nullable
    public String getFooterCenterBody() {
        return mFooterCenterBody;
    }

    @Nullable
    public String getFooterRightBody() {
        return mFooterRightBody;
    }

    @Nullable
    public String getLinkUrl() {
        return mLinkUrl;
    }

    @Nullable
    public String getWinningPercentage() {
        return mWinningPercentage;
    }

    @Nullable
    public String getDiffMin() {
        return mDiffMin;
    }

    @Nullable
    public String getListenerLabelText() {
        return mListenerLabelText;
    }

    /**
     * Returns the same array instance Gson created, so changes a caller makes to it are seen by
     * later calls.
     */
    @Nullable
    public String[] getVersions() {
        return mVersions;
    }

    @Nullable
    public String getUnavailableTitle() {
        return mUnavailableTitle;
    }

    @Nullable
    public String getUnavailableText() {
        return mUnavailableText;
    }

    @Nullable
    public String getUnavailableButtonText() {
        return mUnavailableButtonText;
    }

    @Nullable
    public String getUnavailableDirectionsText() {
        return mUnavailableDirectionsText;
    }

    @Nullable
    public String getUnavailableUpdateTitle() {
        return mUnavailableUpdateTitle;
    }

    @Nullable
    public String getUnavailableUpdateText() {
        return mUnavailableUpdateText;
    }

    @Nullable
    public String getUnavailableUpdateButtonText() {
        return mUnavailableUpdateButtonText;
    }

    @Nullable
    public String getDemoText() {
        return mDemoText;
    }

    /**
     * False unless the JSON set demoTriggerSingle to true.
     */
    public boolean isDemoTriggerSingle() {
        return mDemoTriggerSingle;
    }

    @Nullable
    public String getDemoTrackUrl() {
        return mDemoTrackUrl;
    }

    @Nullable
    public String getDemoTriggerLightShow() {
        return mDemoTriggerLightShow;
    }

    @Nullable
    public String getDemoTriggerSelfieCam() {
        return mDemoTriggerSelfieCam;
    }

    @Nullable
    public String getDemoTriggerTrivia() {
        return mDemoTriggerTrivia;
    }

    @Nullable
    public String getDemoTriggerLightShowUrl() {
        return mDemoTriggerLightShowUrl;
    }

    @Nullable
    public String getDemoTriggerSelfieCamUrl() {
        return mDemoTriggerSelfieCamUrl;
    }

    @Nullable
    public String getDemoTriggerTriviaUrl() {
        return mDemoTriggerTriviaUrl;
    }

    /**
     * Reflects the field initializer when the JSON omits the key, so a document with no demo flags
     * still reports the light show demo as present.
     */
    public boolean hasDemoLightShow() {
        return demoLightShow;
    }

    public boolean hasDemoSelfieCam() {
        return demoSelfieCam;
    }

    public boolean hasDemoTrivia() {
        return demoTrivia;
    }

    public boolean hasDemoMessaging() {
        return demoMessaging;
    }

    public boolean hasDemoDJMode() {
        return demoDJMode;
    }

    @Nullable
    public String getWhatIsTextTitle() {
        return mWhatIsTextTitle;
    }

    @Nullable
    public String getWhatIsText() {
        return mWhatIsText;
    }

    @Nullable
    public String getWhenTextTitle() {
        return mWhenTextTitle;
    }

    @Nullable
    public String getWhenText() {
        return mWhenText;
    }

    @Nullable
    public String getWhenTextBold() {
        return mWhenTextBold;
    }

    @Nullable
    public String getAutomaticPhotographyTextTitle() {
        return mAutomaticPhotographyTextTitle;
    }

    @Nullable
    public String getAutomaticPhotographyText() {
        return mAutomaticPhotographyText;
    }

    @Nullable
    public String getAutomaticPhotographySelfieTextTitle() {
        return mAutomaticPhotographySelfieTextTitle;
    }

    @Nullable
    public String getAutomaticPhotographySelfieText() {
        return mAutomaticPhotographySelfieText;
    }

    /**
     * Three possible results: true, false, or null when the key was absent, so callers must decide
     * what null means before unboxing.
     */
    @Nullable
    public Boolean getTakePhotosEnabled() {
        return mTakePhotosEnabled;
    }

    @Nullable
    public Boolean getUseFrontCamera() {
        return mUseFrontCamera;
    }

    @Nullable
    public Boolean getAskedPermissionForAutomaticPhotosPressedAllow() {
        return mAskedPermissionForAutomaticPhotosPressedAllow;
    }

    @Nullable
    public String getPhotoPermissionTitle() {
        return mPhotoPermissionTitle;
    }

    @Nullable
    public String getPhotoPermissionBody() {
        return mPhotoPermissionBody;
    }

    @Nullable
    public Boolean getShowMicViewDismissButton() {
        return mShowMicViewDismissButton;
    }

    @Nullable
    public Boolean getShowMicView() {
        return mShowMicView;
    }

    @Nullable
    public String getMicViewTitle() {
        return mMicViewTitle;
    }

    @Nullable
    public String getMicViewSecondaryTitle() {
        return mMicViewSecondaryTitle;
    }

    @Nullable
    public String getMicViewBody() {
        return mMicViewBody;
    }

    @Nullable
    public String getMicViewFooter() {
        return mMicViewFooter;
    }

    @Nullable
    public Boolean getShowInstructional() {
        return mShowInstructional;
    }

    @Nullable
    public String getInstructionalViewTitle() {
        return mInstructionalViewTitle;
    }

    @Nullable
    public String getInstructionalViewBodyLeft1() {
        return mInstructionalViewBodyLeft1;
    }

    @Nullable
    public String getInstructionalViewBodyLeft2() {
        return mInstructionalViewBodyLeft2;
    }

    @Nullable
    public String getInstructionalViewBodyLeft3() {
        return mInstructionalViewBodyLeft3;
    }

    @Nullable
    public String getInstructionalViewBodyRight1() {
        return mInstructionalViewBodyRight1;
    }

    @Nullable
    public String getInstructionalViewBodyRight2() {
        return mInstructionalViewBodyRight2;
    }

    @Nullable
    public String getInstructionalViewBodyRight3() {
        return mInstructionalViewBodyRight3;
    }

    @Nullable
    public String getSelfiecamInstructionalViewTitle() {
        return mSelfiecamInstructionalViewTitle;
    }

    /**
     * Multiplies in float arithmetic, then the cast truncates toward zero: 2.5 gives 2500, 0.0004
     * gives 0 (from about 0.4), and -1.5 gives -1500, since no range check is made.
     */
    public long getRankQueryDelayTime() {
        if (mRankQueryDelayTime != null) {
            return (long) (mRankQueryDelayTime * 1000);
        } else {
            return DEFAULT_RANK_QUESRY_DELAY;
        }
    }

    /**
     * Same conversion as getRankQueryDelayTime: 0.25 gives 250, and an absent value gives 5000.
     */
    public long getRankQueryRetryInterval() {
        if (mRankQueryRetryInterval != null) {
            return (long) (mRankQueryRetryInterval * 1000);
        } else {
            return DEFAULT_RANK_QUEARY_RETRY_INTERVAL;
        }
    }

    /**
     * Reads the rankerQueryTimeout key and scales it the same way; an absent value gives 47000, so
     * 47 in the JSON is equivalent.
     */
    public long getRankerQueryTimeout() {
        if (mRankerQueryTimeout != null) {
            return (long) (mRankerQueryTimeout * 1000);
        } else {
            return DEFAULT_RANK_QUEARY_TIMEOUT;
        }
    }

    /**
     * Same scaling with a 3000 fallback: 0.75 yields 750.
     */
    public long getTriviaMaxDelayTime() {
        if (mTriviaMaxDelayTime != null) {
            return (long) (mTriviaMaxDelayTime * 1000);
        } else {
            return DEFAULT_TRIVIA_MAX_DELAY;
        }
    }

    /**
     * Returns the deserialized array itself, shared with this object, and null rather than empty
     * when the key is missing.
     */
    @Nullable
    public CUEFaq[] getFaqs() {
        return mFaqs;
    }

    @Nullable
    public String getSelfiecamInstructionalViewBodyRight1() {
        return mSelfiecamInstructionalViewBodyRight1;
    }

    @Nullable
    public String getSelfiecamInstructionalViewBodyRight2() {
        return mSelfiecamInstructionalViewBodyRight2;
    }

    @Nullable
    public String getSelfiecamInstructionalViewBodyRight3() {
        return mSelfiecamInstructionalViewBodyRight3;
    }
}
