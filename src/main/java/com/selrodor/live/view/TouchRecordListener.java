/*
 * Shutter touch handler. On press it asks the callback whether to proceed, then schedules
 * recording to start after the system long-press timeout. Releasing before then takes a picture;
 * releasing after stops the recording. touching and recording carry the state from the down event
 * to the up or cancel event.
 */
package com.selrodor.live.view;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * A shutter button's touches: a tap takes a picture, a hold records until it is released.
 */
public class TouchRecordListener implements View.OnTouchListener {

    public interface ShutterCallback {
        /**
         * @return false to ignore this touch
         */
        boolean onTouchDown();

        void takePicture();

        void startRecording();

        void stopRecording();
    }

    private final ShutterCallback callback;
    private boolean touching;
    private boolean recording;

    private final Runnable startRecording = new Runnable() {
        @Override
        public void run() {
            recording = true;
            callback.startRecording();
        }
    };

    public TouchRecordListener(ShutterCallback callback) {
        this.callback = callback;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // When onTouchDown refuses, touching stays false and the later up or cancel is
                // ignored. True is still returned so the gesture's remaining events keep arriving.
                touching = callback.onTouchDown();
                if (touching) {
                    recording = false;
                    view.postDelayed(startRecording, ViewConfiguration.getLongPressTimeout());
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (!touching) {
                    return true;
                }
                touching = false;
                // Removing the pending start keeps a short tap from starting a recording after
                // release.
                view.removeCallbacks(startRecording);
                if (recording) {
                    callback.stopRecording();
                } else if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                    callback.takePicture();
                }
                return true;
            default:
                return true;
        }
    }
}
