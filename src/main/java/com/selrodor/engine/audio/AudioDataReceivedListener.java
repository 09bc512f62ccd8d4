package com.selrodor.engine.audio;

import androidx.annotation.NonNull;

/**
 * Receives each block of audio a Recorder captures, on the recorder's thread.
 */
public interface AudioDataReceivedListener {
    void onAudioDataReceived(@NonNull float[] data, int length, int sampleRate);
}
