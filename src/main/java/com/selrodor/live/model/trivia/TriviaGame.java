/*
 * Gson-mapped trivia game trigger carrying its service, display timings, UI colors, question list,
 * result texts and coupon URLs. getType always returns TYPE_TRIVIA. The timing getters turn stored
 * floats into longs by scaling by 1000. The color getters parse their stored strings on every call
 * and return INVALID_COLOR when a string is null or empty.
 */
package com.selrodor.live.model.trivia;

import android.graphics.Color;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;

import com.selrodor.live.model.CUEService;
import com.selrodor.live.model.CUETriggerable;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class TriviaGame implements CUETriggerable {

    /**
     * Sentinel returned by the color getters when the matching color string is null or empty.
     */
    public static final int INVALID_COLOR = -1;

    @SerializedName("service")
    private CUEService service;

    @SerializedName("navBarColor")
    @Nullable
    private String navBarColor;

    @SerializedName("numberOfWinners")
    private int numberOfWinners;

    @SerializedName("questionDisplayDuration")
    private float questionDisplayDuration;

    @SerializedName("questionTitleDisplayDuration")
    private float questionTitleDisplayDuration;

    @SerializedName("rulesDisplayDuration")
    private float rulesDisplayDuration;

    @SerializedName("selectedAnswerColor")
    @Nullable
    private String selectedAnswerColor;

    @SerializedName("sponsorImageURL")
    @Nullable
    private String sponsorImageUrl;

    @SerializedName("timerViewColorNormal")
    @Nullable
    private String timerViewColorNormal;

    @SerializedName("timerViewColorExpiring")
    @Nullable
    private String timerViewColorExpiring;

    @SerializedName("timerViewColorForeground")
    @Nullable
    private String timerViewColorForeground;

    @SerializedName("xButtonColor")
    @Nullable
    private String xButtonColor;

    /**
     * Kept in the order the JSON array supplied.
     */
    @SerializedName("triviaQuestions")
    private List<Question> questions;

    @SerializedName("note")
    private String note;
    @SerializedName("clientID")
    private String clientId;
    @SerializedName("resultViewTitleCalculating")
    private String resultViewTitleCalculating;
    @SerializedName("resultViewTitleWinner")
    private String resultViewTitleWinner;
    @SerializedName("resultViewTitleLoser")
    private String resultViewTitleLoser;
    /**
     * Mapped as a String, not a boolean, and handed back unchanged by hasConsolationPrize().
     */
    @SerializedName("hasConsolationPrize")
    private String hasConsolationPrize;

    @SerializedName("loserCouponURL")
    @Nullable
    private String loserCouponUrl;

    @SerializedName("winnerCouponURL")
    @Nullable
    private String winnerCouponUrl;

    @Override
    public CUEService getService() {
        return service;
    }

    @Override
    public int getType() {
        return TYPE_TRIVIA;
    }

    public String getNote() {
        return note;
    }

    public String getClientId() {
        return clientId;
    }

    /**
     * Truncates toward zero after scaling, so 7.25 becomes 7250 and 0.0009 becomes 0; the two
     * getters below use the same conversion.
     */
    public long getQuestionDisplayDuration() {
        return (long) (questionDisplayDuration * 1000);
    }

    public long getQuestionTitleDisplayDuration() {
        return (long) (questionTitleDisplayDuration * 1000);
    }

    public long getRulesDisplayDuration() {
        return (long) (rulesDisplayDuration * 1000);
    }

    public int getNumberOfWinners() {
        return numberOfWinners;
    }

    public String getResultViewTitleCalculating() {
        return resultViewTitleCalculating;
    }

    public String getResultViewTitleWinner() {
        return resultViewTitleWinner;
    }

    public String getResultViewTitleLoser() {
        return resultViewTitleLoser;
    }

    public String hasConsolationPrize() {
        return hasConsolationPrize;
    }

    /**
     * Returns the stored list itself, not a read-only view, so it is null when the key was absent
     * and callers can change it.
     */
    public List<Question> getQuestions() {
        return questions;
    }

    /**
     * Replaces the reference without copying; the annotation limits outside callers to tests.
     */
    @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
    public void setQuestions(@NonNull final List<Question> questions) {
        this.questions = questions;
    }

    /**
     * Null and empty strings give INVALID_COLOR. Anything else goes to Color.parseColor, which
     * throws IllegalArgumentException for a string it cannot parse. The result is not cached, so
     * each call parses again, and the five getters below follow the same pattern.
     */
    public int getNavBarColor() {
        return TextUtils.isEmpty(navBarColor) ? INVALID_COLOR : Color.parseColor(navBarColor);
    }

    public int getXButtonColor() {
        return TextUtils.isEmpty(xButtonColor) ? INVALID_COLOR : Color.parseColor(xButtonColor);
    }

    public int getTimerViewColorNormal() {
        return TextUtils.isEmpty(timerViewColorNormal) ? INVALID_COLOR : Color.parseColor(timerViewColorNormal);
    }

    public int getTimerViewColorExpiring() {
        return TextUtils.isEmpty(timerViewColorExpiring) ? INVALID_COLOR : Color.parseColor(timerViewColorExpiring);
    }

    public int getTimerViewColorForeground() {
        return TextUtils.isEmpty(timerViewColorForeground) ? INVALID_COLOR : Color.parseColor(timerViewColorForeground);
    }

    public int getSelectedAnswerColor() {
        return TextUtils.isEmpty(selectedAnswerColor) ? INVALID_COLOR : Color.parseColor(selectedAnswerColor);
    }

    /**
     * Optional; null when the key is absent, as are the two coupon URLs below.
     */
    @Nullable
    public String getSponsorImageURL() {
        return sponsorImageUrl;
    }

    @Nullable
    public String getLoserCouponURL() {
        return loserCouponUrl;
    }

    @Nullable
    public String getWinnerCouponURL() {
        return winnerCouponUrl;
    }

}
