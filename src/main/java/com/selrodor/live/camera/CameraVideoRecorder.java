/*
 * Records video with MediaRecorder from a camera it shares with the preview. prepare unlocks the
 * camera and configures a new recorder, start begins capture, and stop ends it and returns the
 * file's Uri. release frees the recorder and relocks the camera. The recording flag makes prepare
 * refuse while recording, a second start do nothing, and a stop without a start return null.
 */
package com.selrodor.live.camera;

import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.net.Uri;

import androidx.annotation.IntRange;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.File;
import java.io.IOException;

@SuppressWarnings("deprecation")
final class CameraVideoRecorder implements VideoRecorder {

    @Nullable private MediaRecorder recorder;
    @Nullable private File outputFile;

    @NonNull private final Camera camera;

    private boolean recording;

    CameraVideoRecorder(@NonNull Camera camera) {
        this.camera = camera;
    }

    @Override
    public final boolean prepare(@NonNull File outputFile,
                                 @IntRange(from = 0, to = 270) int orientationHint) {
        if (this.recording) {
            return false;
        }

        // A recorder prepared earlier but never started is released first.
        release();

        boolean prepared = true;
        try {
            // MediaRecorder needs the camera unlocked before setCamera; release locks it again.
            this.camera.unlock();
        } catch (RuntimeException ignored) {
            // unlock() throws if the camera cannot be unlocked; recording is still attempted
        }

        this.outputFile = outputFile;
        this.recorder = new MediaRecorder();
        this.recorder.setCamera(this.camera);

        this.recorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
        this.recorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);

        // setProfile comes after both source calls, as MediaRecorder requires sources before a
        // profile; it also sets the format, encoders, frame size and bit rates.
        this.recorder.setProfile(CamcorderProfile.get(CamcorderProfile.QUALITY_HIGH));

        this.recorder.setOrientationHint(orientationHint);
        this.recorder.setOutputFile(outputFile.getPath());
        // A recorder error runs stop, which releases the recorder and relocks the camera.
        this.recorder.setOnErrorListener((mr, what, extra) -> stop());

        try {
            this.recorder.prepare();
        } catch (IllegalStateException | IOException exception) {
            // On failure the recorder is released and the camera relocked; start then finds no
            // recorder and does nothing.
            prepared = false;
            release();
        }

        return prepared;
    }

    @Override
    public final void start() {
        if (this.recording) {
            return;
        }

        if (this.recorder == null) {
            return;
        }

        this.recorder.start();
        this.recording = true;
    }

    @Override
    @Nullable
    public final Uri stop() {
        if (!this.recording) {
            return null;
        }

        if (this.recorder == null) {
            return null;
        }

        try {
            // MediaRecorder.stop throws a RuntimeException when no valid data was recorded, as
            // with a stop right after start; null is returned, and finally still releases.
            this.recorder.stop();
            return Uri.fromFile(this.outputFile);
        } catch (Exception ignored) {
            return null;
        } finally {
            release();
            this.recording = false;
        }
    }

    @Override
    public final boolean isRecording() {
        return this.recording;
    }

    @Override
    public final void release() {
        // Relocks only when a recorder existed, so a second call does nothing. A recording in
        // progress ends with it.
        if (this.recorder != null) {
            this.recording = false;
            this.recorder.reset();
            this.recorder.release();
            this.recorder = null;

            try {
                this.camera.lock();
            } catch (Exception ignored) {    }
        }
    }
}
