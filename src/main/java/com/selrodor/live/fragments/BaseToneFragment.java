/*
 * Reads a CUETone parcelable from the fragment arguments, treating it as optional or mandatory
 * depending on isToneRequired, which subclasses can override; clearTone removes it, so later
 * getTone calls see none.
 */
package com.selrodor.live.fragments;

import android.os.Bundle;

import com.selrodor.live.model.CUETone;

/**
 * This abstract fragment provides basic access\verification logic of\for {@link CUETone}
 */
public abstract class BaseToneFragment extends BaseCueDataFragment {
    protected static final String BUNDLE_ARG_TONE = "cue:tone";

    protected boolean isToneRequired() {
        return false;
    }

    protected CUETone getTone() {
        Bundle bundle = getArguments();
        // When the tone is optional, a missing bundle or key yields null instead of throwing.
        if (!isToneRequired()) {
            return bundle == null ? null : bundle.getParcelable(BUNDLE_ARG_TONE);
        }

        // When the tone is required, a missing bundle throws IllegalStateException, while a bundle
        // without the tone throws IllegalArgumentException.
        if (bundle == null) {
            throw new IllegalStateException("Missed mandatory argument " + BUNDLE_ARG_TONE);
        }

        CUETone tone = bundle.getParcelable(BUNDLE_ARG_TONE);
        if (tone == null) {
            throw new IllegalArgumentException(BUNDLE_ARG_TONE + " shouldn't be null");
        }
        return tone;
    }

    /**
     * Removes the tone argument
     */
    public void clearTone() {
        //drop
        Bundle bundle = getArguments();
        if (bundle != null) {
            bundle.remove(BUNDLE_ARG_TONE);
        }
    }

    public abstract boolean isRunning();

}
