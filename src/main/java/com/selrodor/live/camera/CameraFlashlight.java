/*
 * Switches the flash between torch and off by reading the camera's parameters, changing only the
 * flash mode and writing them back.
 */
package com.selrodor.live.camera;

import android.hardware.Camera;

import androidx.annotation.NonNull;

@SuppressWarnings("deprecation")
final class CameraFlashlight implements Flashlight {

    @NonNull private final Camera camera;

    CameraFlashlight(@NonNull Camera camera) {
        this.camera = camera;
    }

    @Override
    public final synchronized void turnOn() {
        try {
            Camera.Parameters params = this.camera.getParameters();
            params.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
            // A RuntimeException from the camera, such as for an unsupported mode or a released
            // camera, is swallowed, so a camera without a torch just stays dark.
            this.camera.setParameters(params);
        } catch (RuntimeException ignored) {
        }
    }

    @Override
    public final synchronized void turnOff() {
        try {
            Camera.Parameters params = this.camera.getParameters();
            params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
            this.camera.setParameters(params);
        } catch (RuntimeException ignored) {
        }
    }
}
