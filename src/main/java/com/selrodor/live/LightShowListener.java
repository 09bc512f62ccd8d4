package com.selrodor.live;

import com.selrodor.live.model.CUETone;

/**
 * Optional host callbacks of a light show.
 */
public interface LightShowListener {
    void onLightShowStarted(CUETone tone);

    void onLightShowEnded();

    void onLightShowCanceled();
}
