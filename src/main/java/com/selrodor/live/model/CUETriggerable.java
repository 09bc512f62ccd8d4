/*
 * Contract for feature models that a tone can trigger: each one reports a type constant and its
 * service, which CUETone's factories read.
 */
package com.selrodor.live.model;

import androidx.annotation.IntDef;
import androidx.annotation.Keep;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public interface CUETriggerable {

    @Keep
    int TYPE_UNKNOWN = 0;
    @Keep
    public int TYPE_UPN = 1;
    @Keep
    public int TYPE_LIGHTSHOW = 2;
    @Keep
    public int TYPE_SELFIECAM = 3;
    @Keep
    public int TYPE_TRIVIA = 4;
    @Keep
    public int TYPE_MESSAGING = 5;
    @Keep
    public int TYPE_DJ = 6;

    /**
     * Source-only annotation that lets lint limit getType values to the seven constants above.
     */
    @Keep
    @IntDef({TYPE_UNKNOWN, TYPE_UPN, TYPE_LIGHTSHOW, TYPE_SELFIECAM, TYPE_TRIVIA, TYPE_MESSAGING, TYPE_DJ})
    @Retention(RetentionPolicy.SOURCE)
    @interface Type {

    }

    @Type
    int getType();

    CUEService getService();
}
