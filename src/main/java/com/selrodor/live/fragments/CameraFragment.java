/*
 * Base class for fragments that open the camera on a TextureView while the host listens for tones.
 * onAttach takes a permission controller and a CUE controller holder from the host. onResume and
 * onPause start and stop tone listening through the holder, and onActivityCreated fetches the
 * activity-scoped CUEDataViewModel. When the texture view's surface becomes available, the camera
 * is opened with the subclass's type and options, bound to the surface, and started through
 * onCameraReady. When the surface is destroyed, the camera is released.
 */
package com.selrodor.live.fragments;

import android.Manifest;
import android.content.Context;
import android.graphics.SurfaceTexture;
import android.os.Bundle;
import android.view.TextureView;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.ViewModelProviders;

import com.selrodor.live.CUEControllerHolder;
import com.selrodor.live.CUEPermissionController;
import com.selrodor.live.R;
import com.selrodor.live.camera.CameraController;
import com.selrodor.live.utils.SupportFragmentUtils;
import com.selrodor.live.viewmodel.CUEDataViewModel;

abstract class CameraFragment extends BaseToneFragment
        implements TextureView.SurfaceTextureListener {

    private static final String TAG = "a";
    private static final boolean DEBUG = false;

    /**
     * Audio recording and camera permissions, for subclasses that capture.
     */
    protected static final String[] CAPTURE_PERMISSIONS = new String[] {
            Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA
    };
    @NonNull
    private CUEPermissionController mPermissionController;
    @NonNull
    private CUEControllerHolder mCueControllerHolder;
    /**
     * Created along with the fragment and shared with subclasses through getCameraController, for
     * example for flash blinks.
     */
    @NonNull
    private CameraController mCameraController = new CameraController();
    private CUEDataViewModel mCueDataViewModel;

    protected void startToneListening() {
        mCueControllerHolder.startToneListening();
    }

    protected void stopToneListening() {
        mCueControllerHolder.stopToneListening();
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // Both listeners come from the host via SupportFragmentUtils.getListener, so they are set
        // only after attach.
        mPermissionController = SupportFragmentUtils.getListener(this, CUEPermissionController.class);
        mCueControllerHolder = SupportFragmentUtils.getListener(this, CUEControllerHolder.class);
    }

    @Override
    public void onResume() {
        super.onResume();

        startToneListening();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Listening stops after super.onPause, matching onResume, which starts it after
        // super.onResume.
        stopToneListening();
    }

    @Override
    public void onViewCreated(@NonNull View root, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(root, savedInstanceState);

        TextureView textureView = root.findViewById(R.id.cue_texture_view);

        // Layouts without cue_texture_view never get a surface callback, so no camera is opened
        // for them.
        if (textureView != null) {
            textureView.setSurfaceTextureListener(this);
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Scoped to the activity, so fragments in the same activity share one CUEDataViewModel
        // instance.
        mCueDataViewModel = ViewModelProviders.of(requireActivity()).get(CUEDataViewModel.class);
    }

    /**
     * The default starts the preview; a subclass that overrides this decides when the preview
     * starts.
     */
    protected void onCameraReady(@NonNull final SurfaceTexture surfaceTexture) {
        mCameraController.startPreview();
    }

    @Override
    public void onSurfaceTextureAvailable(final SurfaceTexture surfaceTexture,
                                          final int width,
                                          final int height) {
        final int cameraType = getCameraType();

        // Integer.MIN_VALUE from getCameraType means no camera is opened.
        if (cameraType == Integer.MIN_VALUE) {
            return;
        }

        try {
            mCameraController.open(requireContext(), cameraType, isCaptureEnabled(), hasRecorder());
        } catch (RuntimeException ex) {
            displayGenericErrorMessage();

            return;
        }

        // The current display rotation is passed to bindPreview together with the surface size.
        final int rotation = requireActivity().getWindowManager().getDefaultDisplay().getRotation();
        final boolean autoFocusSupported = hasAutoFocus();

        mCameraController.bindPreview(surfaceTexture, width, height, rotation, autoFocusSupported);

        onCameraReady(surfaceTexture);
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
        mCameraController.release();

        // Returning true tells the TextureView it may release the SurfaceTexture.
        return true;
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
    }

    /**
     * Camera type to be used
     */
    protected abstract int getCameraType();

    /**
     * These default to false; subclasses override them to turn on recording, autofocus or capture
     * when the camera is opened.
     */
    protected boolean hasRecorder() {
        return false;
    }

    protected boolean hasAutoFocus() {
        return false;
    }

    protected boolean isCaptureEnabled() {
        return false;
    }

    protected CUEDataViewModel getCueDataViewModel() {
        return mCueDataViewModel;
    }

    protected CameraController getCameraController() {
        return mCameraController;
    }

    protected CUEPermissionController getPermissionController() {
        return mPermissionController;
    }
}
