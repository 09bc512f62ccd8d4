/*
 * Builds a mono 16-bit AudioRecord at the device's output sample rate for a given source,
 * returning null whenever the device reports a rate below 40000 Hz or the record cannot be created
 * or initialized, so callers only ever receive a usable record or null.
 */
package com.selrodor.engine.audio;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

class AudioRecordFactory {
    private static final String logTag = AudioRecordFactory.class.getSimpleName();

    @Nullable
    static AudioRecord createAudioRecord(@NonNull AudioManager audioManager, int audioSource) {
        if (audioManager == null) {
            return null;
        }

        AudioUtils.logAudioProperties(audioManager);

        // The property comes back as text; for example "48000" parses to 48000 and passes the
        // check below, while a device reporting 16000 gets null.
        int sampleRate =
                Integer.parseInt(
                        audioManager.getProperty(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE));

        // audio maybe is not present on this device
        if (sampleRate < 40000) {
            return null;
        }

        // The smallest buffer the platform accepts for this rate, channel layout and encoding is
        // used as the record's buffer size.
        int minSize =
                AudioRecord.getMinBufferSize(
                        sampleRate,
                        AudioFormat.CHANNEL_IN_MONO,
                        AudioFormat.ENCODING_PCM_16BIT);

        try {
            AudioRecord audioRecord =
                    new AudioRecord(
                            audioSource,
                            sampleRate,
                            AudioFormat.CHANNEL_IN_MONO,
                            AudioFormat.ENCODING_PCM_16BIT,
                            minSize);

            // A record that did not reach the initialized state is released at once so its native
            // resources are freed before null is returned.
            if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
                audioRecord.release();
                return null;
            }
            else {
                AudioUtils.logRecordInfo(audioRecord);
            }

            return audioRecord;
        }
        catch (Exception e) {
            return null;
        }
    }
}
