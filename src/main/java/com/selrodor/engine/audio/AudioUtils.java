/*
 * Helpers for the recorder: audioSource picks the capture source for the normal or fallback case
 * from the Android version, and the two other methods read device audio properties and record
 * details on the API levels where those calls exist, returning nothing.
 */
package com.selrodor.engine.audio;

import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Build;

import androidx.annotation.NonNull;

class AudioUtils {
    private static final String logTag = AudioUtils.class.getSimpleName();
    private AudioUtils() {}

    /**
     * With download set the default source is used, otherwise UNPROCESSED on Android 7.0 (API 24)
     * and later and MIC before that.
     */
    static int audioSource(boolean download) {
        int audioSource;
        if (download) {
            audioSource = MediaRecorder.AudioSource.DEFAULT;
        }
        else {
            if ((android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)) {
                audioSource = MediaRecorder.AudioSource.UNPROCESSED;
            }
            else {
                audioSource = MediaRecorder.AudioSource.MIC;
            }
        }

        return audioSource;
    }

    /**
     * Each property is only queried on the API level that defines it, and the values are read but
     * not kept.
     */
    static void logAudioProperties(@NonNull AudioManager audioManager) {
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            audioManager.getProperty(AudioManager.PROPERTY_SUPPORT_AUDIO_SOURCE_UNPROCESSED);
        }

        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            audioManager.getProperty(AudioManager.PROPERTY_SUPPORT_MIC_NEAR_ULTRASOUND);
        }

        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            audioManager.getProperty(AudioManager.PROPERTY_SUPPORT_SPEAKER_NEAR_ULTRASOUND);
        }

        audioManager.getProperty(AudioManager.PROPERTY_OUTPUT_FRAMES_PER_BUFFER);
    }

    static void logRecordInfo(@NonNull AudioRecord audioRecord) {
        // audio source names, indexed by source id
        String[] sources = {
                "DEFAULT",             // 0
                "MIC",                 // 1
                "VOICE_UPLINK",        // 2
                "VOICE_DOWNLINK",      // 3
                "VOICE_CALL",          // 4
                "CAMCORDER",           // 5
                "VOICE_RECOGNITION",   // 6
                "VOICE_COMMUNICATION", // 7
                "REMOTE_SUBMIX",       // 8
                "UNPROCESSED"          // 9
        };

        String message;
        int audioSource = audioRecord.getAudioSource();
        message = "(getAudioRecord) getAudioSource() = " + sources[audioSource];
        message = "(getAudioRecord) getSampleRate()  = " + audioRecord.getSampleRate();
        // getBufferSizeInFrames exists from API 23, hence the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            audioRecord.getBufferSizeInFrames();
        }
    }
}
