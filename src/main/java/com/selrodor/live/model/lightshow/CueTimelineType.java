package com.selrodor.live.model.lightshow;

import androidx.annotation.IntDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * The flash types of a light show's timeline, as the light show screens execute them.
 */
@IntDef({0, 1, 3, 4, 5, 7, 8, 12, 13, 16, 17, 18, 31, 32, 35, 36, 37, 38, 40, 42, 43, 44, 45})
@Retention(RetentionPolicy.SOURCE)
public @interface CueTimelineType {
}
