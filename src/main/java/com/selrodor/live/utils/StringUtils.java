package com.selrodor.live.utils;

import android.text.TextUtils;

import androidx.annotation.Nullable;

public final class StringUtils {

    private StringUtils() {
    }

    /**
     * @return the value, or the default when the value is null or empty
     */
    public static <T extends CharSequence> T valueOrDefault(@Nullable T value, T defaultValue) {
        return TextUtils.isEmpty(value) ? defaultValue : value;
    }
}
