package com.selrodor.engine.audio;

import android.content.Context;

import androidx.annotation.NonNull;

/**
 * The Recorder class is an interface that describes the audio recording currently
 * available to the CUE SDK.
 */
public interface Recorder {

    /**
     * Get the recorder's recording status.
     * @return true if the recorder is currently recording audio.
     */
    boolean isRecording();

    /**
     * Call to start the recorder.
     */
    void startRecording();

    /**
     * Call to stop the recorder.
     */
    void stopRecording();

    /**
     * Call when done with the recorder.
     */
    void release();

    /**
     * Always yields an AudioRecorder, or null when the audio service is unavailable; callers must
     * check for null, as setupWithAPIKey does.
     */
    class Factory {

        /**
         * Create a recorder by using the CUE SDK default recorder.
         * @param context The Android context of your program.
         * @param listener The callback object you have implemented to handle the audio data.
         * @return The recorder or null if unable to create it.
         */
        public static Recorder newInstance(
                @NonNull Context context,
                @NonNull AudioDataReceivedListener listener) {
            return AudioRecorder.create(context, listener);
        }
    }
}
