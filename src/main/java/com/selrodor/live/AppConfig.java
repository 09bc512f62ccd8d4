/*
 * Holds the log tag CUELive for the module; the class cannot be instantiated.
 */
package com.selrodor.live;

/**
 * Module-wide settings.
 */
public final class AppConfig {
    public static final String TAG = "CUELive";

    private AppConfig() {
    }
}
