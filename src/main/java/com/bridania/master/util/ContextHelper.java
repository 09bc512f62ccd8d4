package com.bridania.master.util;

import android.content.Context;

/**
 * Holds the application context for code that has no context of its own.
 */
public final class ContextHelper {

    private static Context applicationContext;

    private ContextHelper() {
    }

    public static void init(Context context) {
        applicationContext = context.getApplicationContext();
    }

    public static Context getApplicationContext() {
        return applicationContext;
    }
}
