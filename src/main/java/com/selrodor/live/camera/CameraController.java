package com.selrodor.live.camera;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import androidx.annotation.IntRange;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.selrodor.live.analytics.Analytics;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * Controls the camera: preview, picture capture, video recording
 * and the flash used as a torch.
 */
@SuppressWarnings("deprecation")
public class CameraController {

    public interface PictureListener {
        void onShutter();
        void onPictureTaken(@NonNull byte[] data, int rotation);
    }

    private CameraReporter reporter;
    private Context context;

    @Nullable private Camera camera;
    @Nullable private VideoRecorder recorder;
    @Nullable private Flashlight flashlight;
    @Nullable private FlashHandler flashHandler;

    private int cameraId = -1;
    private int displayOrientation = 0;

    private boolean previewing = false;
    private boolean surfaceBound = false;
    private boolean matchPictureSize;

    /**
     * Open the camera with the desired facing. A facing of -1 opens the back camera
     * for flashlight use, optionally with video recording.
     * @param context           receive application context
     * @param cameraFacing      desired camera facing
     * @param matchPictureSize  true if optimal picture size should match that of the preview size
     * @param enableVideo       whether to enable video recording in flashlight mode
     */
    public synchronized void open(@NonNull Context context,
                                  int cameraFacing,
                                  boolean matchPictureSize,
                                  boolean enableVideo) {
        // Does nothing while a camera is held. Call closeCamera or release first to change facing
        // or mode.
        if(this.camera != null) {
            return;
        }

        this.context = context.getApplicationContext();
        this.reporter = new CameraReporter(context);
        this.matchPictureSize = matchPictureSize;
        // Facing values other than back, front and -1 open nothing, so camera stays null and every
        // later call returns early.
        switch (cameraFacing) {
            case Camera.CameraInfo.CAMERA_FACING_BACK:
            case Camera.CameraInfo.CAMERA_FACING_FRONT:
                openCamera(cameraFacing);
                break;

            // flashlight mode
            case -1:
                openCamera(Camera.CameraInfo.CAMERA_FACING_BACK);
                this.flashlight = new CameraFlashlight(this.camera);

                if(enableVideo) {
                    this.recorder = new CameraVideoRecorder(this.camera);
                }

                // Flash messages run on their own thread, which release quits. A thread left by
                // closeCamera is quit before its replacement starts.
                if (this.flashHandler != null) {
                    this.flashHandler.getLooper().quit();
                }
                HandlerThread flashThread = new HandlerThread("cue-flashlight");
                flashThread.start();

                this.flashHandler = new FlashHandler(flashThread.getLooper());
                break;
        }
    }

    /**
     * Bind the preview to a specific TextureView.
     * @param previewTexture    texture to bind the preview object to
     * @param previewWidth      width of the preview
     * @param previewHeight     height of the preview
     * @param rotation          rotation of the display (see {@link android.view.Surface})
     * @param continuousFocus   whether to use a continuous focus mode, if supported
     */
    public synchronized void bindPreview(@NonNull SurfaceTexture previewTexture,
                                         @IntRange(from = 1) int previewWidth,
                                         @IntRange(from = 1) int previewHeight,
                                         int rotation,
                                         boolean continuousFocus) {
        if (this.camera == null) {
            return;
        }

        try {
            Camera.Parameters cameraParams = this.camera.getParameters();
            // Returns {preview display orientation, captured image rotation}.
            int[] computedRotation = CameraUtils.computeDisplayRotation(rotation, this.cameraId);
            int displayOrientation = computedRotation[0];
            int imageOrientation = computedRotation[1];

            // Stored for later use as the video orientation hint and as the rotation passed to
            // onPictureTaken.
            this.displayOrientation = displayOrientation;
            this.camera.setDisplayOrientation(this.displayOrientation);
            cameraParams.setRotation(imageOrientation);

            // Continuous-video focus is preferred over continuous-picture. If neither is
            // supported, the focus mode is left unchanged.
            if (continuousFocus) {
                if (cameraParams.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
                    cameraParams.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
                    if (this.reporter != null) {
                        this.reporter.reportFocus(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
                    }

                } else if (cameraParams.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                    cameraParams.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                    if (this.reporter != null) {
                        this.reporter.reportFocus(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                    }
                }
            }

            List<Camera.Size> supportPreviewSizes = cameraParams.getSupportedPreviewSizes();
            if (this.reporter != null) {
                Analytics.setBreadcrumb(this.reporter.context, "texture:size", previewWidth + "x" + previewHeight);
                Analytics.setBreadcrumb(this.reporter.context, "camera:orientation", String.valueOf(displayOrientation));
                Analytics.setBreadcrumb(this.reporter.context, "camera:rotation", String.valueOf(imageOrientation));
            }

            // If no size is found, the camera keeps its current preview size.
            Camera.Size bestPreviewSize = CameraUtils.findBestPreviewSize(supportPreviewSizes, previewWidth, previewHeight);
            if (bestPreviewSize != null) {
                if (this.reporter != null) {
                    Analytics.setBreadcrumb(this.reporter.context, "camera:preview_size", bestPreviewSize.width + "x" + bestPreviewSize.height);
                }
                cameraParams.setPreviewSize(bestPreviewSize.width, bestPreviewSize.height);
            }

            // Picture size uses the same search, against the texture's dimensions.
            if (this.matchPictureSize) {
                List<Camera.Size> supportPictureSizes = cameraParams.getSupportedPictureSizes();
                Camera.Size bestPictureSize = CameraUtils.findBestPreviewSize(supportPictureSizes, previewWidth, previewHeight);
                if (bestPictureSize != null) {
                    if (this.reporter != null) {
                        Analytics.setBreadcrumb(this.reporter.context, "camera:picture_size", bestPictureSize.width + "x" + bestPictureSize.height);
                    }
                    cameraParams.setPictureSize(bestPictureSize.width, bestPictureSize.height);
                }
            }

            // The preview size can't change while previewing, so preview stops and the texture is
            // detached before setParameters. Preview stays stopped, and isPreviewing false, until
            // startPreview is called.
            this.camera.stopPreview();
            setPreviewState(false);
            this.camera.setPreviewTexture(null);
            this.camera.setParameters(cameraParams);
            this.camera.setPreviewTexture(previewTexture);
            // startPreview, startRecording and takePicture all require this flag.
            this.surfaceBound = true;

        } catch (IOException exception) {
            Analytics.trackError(this.context, "Fail to start preview", exception);
        }
    }

    /**
     * Enable preview.
     */
    public synchronized void startPreview() {
        if (this.camera == null || !this.surfaceBound) {
            return;
        }

        try {
            this.camera.startPreview();
            // Set only when startPreview returned without throwing.
            setPreviewState(true);
        } catch (RuntimeException exception) {
            Analytics.trackError(this.context, "Fail to start camera preview", exception);
        }
    }

    /**
     * Check if the camera is currently in preview mode.
     * @return  true if the camera is in preview mode; false otherwise
     */
    public boolean isPreviewing() {
        return previewing;
    }

    /**
     * Initiate a video recording.
     * @param outputFile        the output file in which to store the video recording
     */
    public synchronized void startRecording(@NonNull File outputFile) {
        // A recorder exists only in flashlight mode with video enabled, and a running preview is
        // also required. Calls made while already recording are ignored.
        if (this.recorder == null || !this.surfaceBound || !this.previewing) {
            return;
        }

        if (this.recorder.isRecording()) {
            return;
        }

        try {
            this.recorder.prepare(outputFile, this.displayOrientation);
            this.recorder.start();
        } catch (Exception exception) {
            Analytics.trackError(this.context, "Fail to record video", exception);
        }
    }

    /**
     * Terminate previous video recording.
     * @return  the uri of the video file
     */
    @Nullable
    public synchronized Uri stopRecording() {
        // Null when video wasn't enabled or nothing was recording.
        return this.recorder != null ? this.recorder.stop() : null;
    }

    /**
     * Initiate the process of taking a picture.
     */
    public synchronized void takePicture(@NonNull final PictureListener listener) {
        if (this.camera == null || !this.surfaceBound || !this.previewing) {
            return;
        }

        // No picture is taken while a video is recording.
        if (this.recorder != null && this.recorder.isRecording()) {
            return;
        }

        try {
            // The rotation reported is the display orientation when the picture callback fires.
            this.camera.takePicture(listener::onShutter, null, (data, camera) -> {
                listener.onPictureTaken(data, this.displayOrientation);
            });
        } catch (Exception exception) {
            Analytics.trackError(this.context, "Fail to take picture", exception);
        }
    }

    /**
     * Turn on the camera torch, if there is one.
     */
    public void turnTorchOn() {
        // The torch calls work only in flashlight mode and while previewing. The switch itself
        // happens later on the flash thread.
        if (flashHandler == null) {
            return;
        }

        if (!previewing) {
            return;
        }

        flashHandler.sendEmptyMessage(FlashHandler.MSG_TORCH_ON);
    }

    /**
     * Turn off the camera torch, if there is one.
     */
    public void turnTorchOff() {
        if (flashHandler == null) {
            return;
        }

        if (!previewing) {
            return;
        }

        flashHandler.sendEmptyMessage(FlashHandler.MSG_TORCH_OFF);
    }

    /**
     * Turn on and off the torch, if there is one, for a set number of milliseconds.
     * @param onMs          Number of milliseconds the flash will stay on
     */
    public void flashPulse(@IntRange(from = 0) long onMs) {
        if (flashHandler == null) {
            return;
        }

        if (!previewing) {
            return;
        }

        // Example: flashPulse(200) turns the torch on now and off 200 ms later. A second call
        // doesn't cancel the first call's pending off.
        flashHandler.sendEmptyMessage(FlashHandler.MSG_TORCH_ON);
        flashHandler.sendEmptyMessageDelayed(FlashHandler.MSG_TORCH_OFF, onMs);
    }

    /**
     * Schedule the torch to start blinking.
     * @param startDelayMs      delay before started blinking
     * @param durationMs        how long to keep the torch blinking
     * @param intervalMs        interval between each blink
     */
    public void scheduleFlashBlink(@IntRange(from = 0) int startDelayMs,
                                   @IntRange(from = 0) long durationMs,
                                   @IntRange(from = 0) int intervalMs) {
        // Unlike the torch calls, this doesn't require a running preview.
        if (flashHandler == null) {
            return;
        }

        // An interval equal to the duration is allowed. Example: delay 1000, duration 5000,
        // interval 250 starts pulsing at 1000 ms, with 250 ms off then 250 ms on, and stops at
        // 6000 ms.
        if(intervalMs > durationMs) {
            throw new IllegalArgumentException("Period cannot be greater than the duration");
        }

        Message flashBlinkMessage = flashHandler.createPulseMessage(intervalMs);
        flashHandler.sendMessageDelayed(flashBlinkMessage, startDelayMs);
        flashHandler.sendEmptyMessageDelayed(FlashHandler.MSG_STOP, startDelayMs + durationMs);
    }

    /**
     * Stop torch from blinking and turn off the flash.
     */
    public void stopFlashing() {
        if (flashHandler == null) {
            return;
        }

        // MSG_STOP is queued behind messages already due, and it doesn't remove pending torch
        // on/off messages.
        flashHandler.sendEmptyMessage(FlashHandler.MSG_STOP);
    }

    /**
     * Clear all pending message sent to the handler that handles flash flashing and
     * turn off the flashlight.
     */
    public void cancelFlashing() {
        // Drops every queued flash message, delayed ones included, then turns the flash off on the
        // calling thread.
        if (flashHandler != null) {
            flashHandler.clearFlash();
        }
    }

    /**
     * Release occupied resources when done using this instance of {@link CameraController}
     */
    public void release() {
        // Flash messages are stopped before the camera closes, because the flashlight acts through
        // that camera.
        stopFlashing();

        turnTorchOff();
        if (flashHandler != null) {
            flashHandler.clearFlash();
            // Ends the flash thread. The null handler then makes later flash calls return early.
            flashHandler.getLooper().quit();
            flashHandler = null;
        }

        if (recorder != null) {
            recorder.stop();
            recorder.release();
            recorder = null;
        }

        closeCamera();
    }

    /**
     * Every preview state change also updates the "camera:preview" breadcrumb.
     */
    private void setPreviewState(boolean previewing) {
        this.previewing = previewing;
        if (this.reporter != null) {
            this.reporter.reportPreview(previewing);
        }
    }

    /**
     * If no camera matches, findCameraId falls back to id 0. When opening fails, the error is
     * reported and camera stays null.
     */
    private synchronized void openCamera(int cameraDirection) {
        if (camera != null) {
            closeCamera();
        }

        try {
            cameraId = CameraUtils.findCameraId(cameraDirection);
            camera = Camera.open(cameraId);

        } catch (Exception e) {
            Analytics.trackError(context, "Could not instantiate camera. " +
                    "Currently already in use", e);
        }
    }

    /**
     * Blanks the breadcrumbs set by bindPreview and resets state so open can run again.
     */
    public synchronized void closeCamera() {
        if (this.reporter != null) {
            Analytics.setBreadcrumb(this.reporter.context, "texture:size", null);
            Analytics.setBreadcrumb(this.reporter.context,  "camera:orientation", null);
            Analytics.setBreadcrumb(this.reporter.context,  "camera:focus", null);
            Analytics.setBreadcrumb(this.reporter.context, "camera:rotation", null);
            Analytics.setBreadcrumb(this.reporter.context,  "camera:preview_size", null);
            Analytics.setBreadcrumb(this.reporter.context,  "camera:picture_size", null);
        }

        // surfaceBound and previewing become false, so a new bindPreview and startPreview are
        // needed after reopening.
        cameraId = -1;
        displayOrientation = 0;
        setPreviewState(false);
        surfaceBound = false;

        // Preview is stopped before the camera is released.
        if (this.camera != null) {
            this.camera.stopPreview();
            this.camera.setPreviewCallback(null);
            this.camera.release();
            this.camera = null;
        }
    }

    /**
     * Runs on the flash thread and reads the controller's flashlight field.
     */
    final class FlashHandler extends Handler {

        static final int MSG_PULSE = 1;
        // torch switches used while blinking; removed by MSG_STOP
        static final int MSG_BLINK_ON = 2;
        static final int MSG_BLINK_OFF = 3;
        static final int MSG_STOP = 4;
        static final int MSG_TORCH_ON = 5;
        static final int MSG_TORCH_OFF = 6;

        FlashHandler(@NonNull Looper looper) {
            super(looper);
        }

        final void clearFlash() {
            removeCallbacksAndMessages(null);
            if (flashlight != null) {
                flashlight.turnOff();
            }
        }

        final Message createPulseMessage(@IntRange(from = 0) long pulseLength) {

            Message msg = obtainMessage();
            msg.what = MSG_PULSE;
            // arg1 is an int, so lengths above Integer.MAX_VALUE are truncated. scheduleFlashBlink
            // only passes int intervals.
            msg.arg1 = (int) pulseLength;
            return msg;
        }

        @Override
        public final void handleMessage(Message msg) {

            switch (msg.what) {

                case MSG_TORCH_ON:
                case MSG_BLINK_ON:
                    if(flashlight != null) {
                        flashlight.turnOn();
                    }
                    break;

                case MSG_TORCH_OFF:
                case MSG_BLINK_OFF:
                    if(flashlight != null) {
                        flashlight.turnOff();
                    }
                    break;

                // Stops blinking only. Pending MSG_TORCH_ON/OFF from flashPulse or the torch calls
                // still run.
                case MSG_STOP:
                    if(flashlight != null) {
                        flashlight.turnOff();
                    }
                    removeMessages(MSG_BLINK_ON);
                    removeMessages(MSG_BLINK_OFF);
                    removeMessages(MSG_PULSE);
                    break;

                // Example with pulseLength 250: off now, on at +250 ms, next pulse at +500 ms. The
                // cycle repeats until MSG_STOP, and with 0 each cycle is posted without delay.
                case MSG_PULSE:
                    final int pulseLength = msg.arg1;
                    sendEmptyMessage(MSG_BLINK_OFF);
                    sendEmptyMessageDelayed(MSG_BLINK_ON, pulseLength);
                    sendMessageDelayed(createPulseMessage(pulseLength), 2 * pulseLength);
                    break;
            }
        }
    }
}
