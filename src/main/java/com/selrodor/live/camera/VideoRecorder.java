package com.selrodor.live.camera;

import android.net.Uri;

import androidx.annotation.IntRange;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.File;

/**
 * Interface to handle video recording.
 */
public interface VideoRecorder {
    /**
     * Configure the internal mechanism to be ready to record using the given file.
     * @param outputFile        the output file to record the video to
     * @param orientation       the orientation of the output video
     * @return  true if the recorder is prepared; false otherwise
     */
    boolean prepare(@NonNull File outputFile, @IntRange(from = 0, to = 270) int orientation);

    /**
     * Begin recording.
     */
    void start();

    /**
     * Stop and reset the recording mechanism.
     * @return  the {@link Uri} of the recording to be used for future queries
     */
    @Nullable Uri stop();

    /**
     * Check if it is recording.
     * @return  true if it is recording; false otherwise
     */
    boolean isRecording();

    /**
     * Release the occupied resources of the recorder.
     */
    void release();
}
