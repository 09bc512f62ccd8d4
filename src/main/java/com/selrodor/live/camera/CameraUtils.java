/*
 * Static helpers for the legacy camera API: picking a camera index by facing, choosing the
 * supported size closest to a view, and turning a display rotation into preview and image
 * orientations.
 */
package com.selrodor.live.camera;

import android.hardware.Camera;
import android.view.Surface;

import androidx.annotation.IntRange;
import androidx.annotation.Nullable;

import java.util.List;

public class CameraUtils {

    private static final double ASPECT_TOLERANCE = 0.2;

    public static int findCameraId(final int cameraDirection) {
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, cameraInfo);
            if (cameraInfo.facing == cameraDirection) {
                return i;
            }
        }

        // Index 0 is returned when no camera has that facing, even when the device reports no
        // cameras.
        return 0;
    }

    @Nullable
    public static Camera.Size findBestPreviewSize(@Nullable List<Camera.Size> sizes,
                                                  @IntRange(from = 1) int width,
                                                  @IntRange(from = 1) int height) {
        if (sizes == null) {
            return null;
        }

        // Sizes are compared in landscape, so a 1080x1920 view becomes width 1920, height 1080 and
        // a target ratio of about 1.78.
        if (width < height) {
            int temp = height;
            height = width;
            width = temp;
        }

        double targetRatio = ((double) width) / height;

        Camera.Size optimalSize = null;
        double minDiffSize = Double.MAX_VALUE;
        double minDiffRatio = Double.MAX_VALUE;

        for (Camera.Size size : sizes) {
            if (size.width > width || size.height > height) {
                continue;
            }

            double ratio = (double) size.width / size.height;

            // With a tolerance of 0.2, a 1440x1080 size (ratio 1.33) is skipped for a 1.78 target,
            // while 1280x720 stays.
            if (Math.abs(ratio - targetRatio) > ASPECT_TOLERANCE) {
                continue;
            }

            // Every size reaching here fits inside the target, so the smallest area difference
            // picks the largest fitting size: 1280x720 beats 640x360 for 1920x1080.
            double diffSize = Math.abs(size.height * size.width - width * height);

            if (diffSize < minDiffSize) {
                optimalSize = size;
                minDiffSize = diffSize;
            }
        }

        // When no size passes the bounds and ratio checks, the nearest area wins regardless of
        // both, so null comes back only for a null or empty list.
        if (optimalSize == null) {
            for (Camera.Size size : sizes) {
                double diffRatio = Math.abs(size.height * size.width - width * height);

                if (diffRatio < minDiffRatio) {
                    optimalSize = size;
                    minDiffRatio = diffRatio;
                }
            }
        }

        return optimalSize;
    }

    /**
     * Element 0 is the preview display orientation and element 1 the rotation for captured images;
     * an unknown display rotation counts as 0 degrees.
     */
    public static int[] computeDisplayRotation(int displayRotation, int cameraId) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);

        int degrees = 0;
        switch (displayRotation) {
            case Surface.ROTATION_0:
                degrees = 0;
                break;
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
            default:
        }

        int result;
        boolean isFacingFront = (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT);

        // Compensate the mirror
        if (isFacingFront) {
            // Front cameras are mirrored, so the sum is negated: sensor 270 at ROTATION_90 gives
            // 0, then 0.
            result = (info.orientation + degrees) % 360;
            result = (360 - result) % 360;
        } else {
            result = (info.orientation - degrees + 360) % 360;
        }

        // rotation of captured images
        int rotation;
        if (isFacingFront) {
            rotation = (info.orientation + 360 + degrees) % 360;
        } else {
            rotation = (info.orientation + 360 - degrees) % 360;
        }

        return new int[]{ result, rotation };
    }
}
