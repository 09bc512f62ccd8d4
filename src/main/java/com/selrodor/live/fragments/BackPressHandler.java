package com.selrodor.live.fragments;

/**
 * Interface for android navigation back button
 */
public interface BackPressHandler {
    /**
     * Returns true when the press was consumed.
     */
    boolean onBackPressed();
}
