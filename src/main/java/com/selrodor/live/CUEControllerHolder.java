/*
 * Lets a holder start and stop tone listening; CUEFragment delegates both to CUEController.
 */
package com.selrodor.live;

import androidx.annotation.Keep;

@Keep
public interface CUEControllerHolder {
    @Keep
    void startToneListening();
    @Keep
    void stopToneListening();
}
