/*
 * Shows the second demo page, with airplane-mode instructions and a button that plays the audio at
 * the trigger Uri. Each tap disables the button for BUTTON_DISABLED_DELAY milliseconds, releases
 * any earlier player and creates a new MediaPlayer for the Uri from the arguments. It raises the
 * volume to maximum before playback and restores the saved level when the track completes, when
 * the player is released or when the fragment stops. If the player cannot be created, a Snackbar
 * offers to open this app's system settings. The class extends CameraFragment but returns
 * Integer.MIN_VALUE as its camera type and always reports that it is not running.
 */
package com.selrodor.live.fragments;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.airbnb.lottie.LottieAnimationView;
import com.selrodor.live.R;
import com.selrodor.live.utils.media.VolumeUtils;
import com.selrodor.live.view.IndicatorView;
import com.google.android.material.snackbar.Snackbar;

@Keep
public class CUEDemoTriggerFragment extends CameraFragment {

    private static final String TAG = "CUEDemoLightShowFragment";

    private static final String BUNDLE_ARG_DEMO_TRIGGER_URI = "cue:demo_trigger";

    /**
     * Given in milliseconds, because it is passed to Handler.postDelayed.
     */
    private static final long BUTTON_DISABLED_DELAY = 1500;

    /**
     * Bound to the main looper so the posted runnable changes the button on the UI thread.
     */
    private final Handler mUiHandler = new Handler(Looper.getMainLooper());
    private View mDemoStartButton;
    private MediaPlayer mUltrasonicPlayer;
    /**
     * Holds the level to go back to after playback. Every call to VolumeUtils.setVolume or
     * setMaxVolume replaces it with that call's return value, so the saved level passes from one
     * call to the next.
     */
    private int mPreviousVolume = -1;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.cue_fragment_demo_page, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        LottieAnimationView iconImage = view.findViewById(R.id.cue_demo_image);
        iconImage.setAnimation(R.raw.cue_demo_airplane);

        TextView demoTitle = view.findViewById(R.id.cue_demo_title);
        demoTitle.setText(R.string.cue_demo_airplane_mode);

        TextView demoDescription = view.findViewById(R.id.cue_demo_description);
        demoDescription.setText(R.string.cue_demo_airplane_mode_description);

        IndicatorView indicatorView = view.findViewById(R.id.cue_demo_indicators);
        indicatorView.setActive(1);

        mDemoStartButton = view.findViewById(R.id.cue_demo_submit);
        mDemoStartButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The button is disabled before playback starts and re-enabled 1.5 seconds later.
                // On a playback error, displayPlaybackErrorMessage re-enables it at once.
                mDemoStartButton.setEnabled(false);
                playDemoTrack();
                mUiHandler.postDelayed(mEnableDemoButton, BUTTON_DISABLED_DELAY);
            }
        });
    }

    @Override
    protected int getCameraType() {
        return Integer.MIN_VALUE;
    }

    @Override
    public boolean isRunning() {
        return false;
    }

    @Override
    public void onStop() {
        // Stops the audio and restores the volume before the fragment stops, so playback does not
        // continue after the page is left.
        releasePlayers();
        super.onStop();
    }

    @Keep
    public static CUEDemoTriggerFragment newInstance(@NonNull Uri triggerUri) {
        CUEDemoTriggerFragment fragment = new CUEDemoTriggerFragment();
        Bundle args = new Bundle(1);
        args.putParcelable(BUNDLE_ARG_DEMO_TRIGGER_URI, triggerUri);
        fragment.setArguments(args);
        return fragment;
    }

    private final Runnable mEnableDemoButton = new Runnable() {
        @Override
        public void run() {
            mDemoStartButton.setEnabled(true);
        }
    };

    private synchronized void playDemoTrack() {
        // requireContext() would throw if the fragment were not attached, so playback is skipped
        // in that case.
        if (!isAdded()) {
            return;
        }
        // Any earlier player is released and its volume restored before the new one starts. As a
        // result, the null check below always finds mUltrasonicPlayer empty.
        releasePlayers();
        Uri triggerUri = getArguments().getParcelable(BUNDLE_ARG_DEMO_TRIGGER_URI);
        Context context = requireContext();
        if (mUltrasonicPlayer == null) {
            // MediaPlayer.create returns null if the player cannot be created or prepared, and
            // that null leads to the error branch.
            mUltrasonicPlayer = MediaPlayer.create(context, triggerUri);
        }

        if (mUltrasonicPlayer != null) {
            // The level in effect before maximizing is kept so the completion listener and
            // releasePlayers can restore it.
            mPreviousVolume = VolumeUtils.setMaxVolume(context);
            mUltrasonicPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    // Restores the level once playback finishes. The returned value becomes the
                    // new saved level for the next restore.
                    mPreviousVolume = VolumeUtils.setVolume(context, mPreviousVolume);
                }
            });
            mUltrasonicPlayer.start();
        } else {
            displayPlaybackErrorMessage();
        }
    }

    private synchronized void releasePlayers(){
        Context context = requireContext();
        // The volume is restored even when no player exists, as happens on the first tap or in
        // onStop after a finished track.
        mPreviousVolume = VolumeUtils.setVolume(context, mPreviousVolume);

        if (mUltrasonicPlayer != null) {
            mUltrasonicPlayer.release();
            mUltrasonicPlayer = null;
        }
    }

    private void displayPlaybackErrorMessage() {
        if (!isAdded()) {
            return;
        }

        View view = getView();
        if (view == null) {
            return;
        }
        // The button is re-enabled right away on failure instead of waiting for the delayed
        // runnable.
        mDemoStartButton.setEnabled(true);

        Context context = requireContext();

        // The action opens this package's details page in the system settings, where the user can
        // change app permissions or settings.
        Snackbar.make(view, R.string.demo_failed_dialog_body, Snackbar.LENGTH_SHORT)
                .setAction(R.string.demo_failed_retry, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        intent.setData(Uri.fromParts("package", context.getPackageName(), null));
                        context.startActivity(intent);
                    }
                }).show();
    }
}
