package com.selrodor.engine;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

/**
 * Receives each trigger code the engine detects, on the engine's recorder thread.
 */
@Keep
public interface CUEReceiverCallbackInterface {
    @Keep
    void run(@NonNull String code);
}
