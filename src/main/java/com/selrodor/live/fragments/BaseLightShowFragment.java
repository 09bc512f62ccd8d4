/*
 * Runs a light show when a detected tone's trigger matches a loaded show, then plays that show's
 * timed flashes. Observers on shared view models do three things: refill a trigger-to-show map,
 * receive sequence events, and report when deferred audio resources finish loading. triggerTone
 * records the tone and looks up its show. initiateLightShow turns the tone's timestamp into a time
 * lag and asks the light-show view model to play the show. Each flash event is then sent by type
 * to the camera torch, the background and foreground views, vibration, media playback or other
 * view models. mIsLightShowRunning gates all event handling: only onLightShowStarted sets it, and
 * the end and cancel paths clear it and notify the listener.
 */
package com.selrodor.live.fragments;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.CallSuper;
import androidx.annotation.Keep;
import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;

import com.selrodor.live.LightShowListener;
import com.selrodor.live.R;
import com.selrodor.live.camera.CameraController;
import com.selrodor.live.model.CUEData;
import com.selrodor.live.model.CUETone;
import com.selrodor.live.model.lightshow.Flash;
import com.selrodor.live.model.lightshow.LightShow;
import com.selrodor.live.repository.LightShowRepository;
import com.selrodor.live.repository.ResourceLoader;
import com.selrodor.live.utils.LiveDataUtils;
import com.selrodor.live.utils.media.CueHelper;
import com.selrodor.live.utils.media.FlashEffects;
import com.selrodor.live.utils.media.ResourceUtils;
import com.selrodor.live.viewmodel.CUEDataViewModel;
import com.selrodor.live.viewmodel.CUELightShowViewModel;
import com.selrodor.live.viewmodel.CUEToneViewModel;
import com.selrodor.live.viewmodel.CUEViewModelFactory;
import com.facebook.drawee.view.SimpleDraweeView;

import java.util.HashMap;
import java.util.Map;

@Keep
public class BaseLightShowFragment extends CameraFragment {
    /**
     * Guards the image-resource log in setFlashResource, so that log is skipped unless this is
     * changed.
     */
    private static final boolean DEBUG = false;
    private static final String TAG = "BaseLightShowFragment";
    /**
     * Tone of the current or pending show. triggerTone sets it, and an ending or released show
     * clears it. While it holds a non-empty trigger, each new show map triggers it again.
     */
    @Nullable
    private CUETone mTone = null;
    private LightShow mLightShow = null;
    private boolean mIsLightShowRunning = false;
    private View mLightShowBackground;
    private SimpleDraweeView mLightShowImageForeground;
    /**
     * Flashes whose sound could not be played yet, keyed by flash URL. mLightShowsAudioObserver
     * applies each one once its resource reports loaded, and releaseLightShow drops them all.
     */
    private Map<String, Flash> mDelayedFlashes = new HashMap<>();
    private CUELightShowViewModel mLightShowViewModel;
    private CUEToneViewModel mToneViewModel;
    /**
     * Stays null unless the hosting context implements LightShowListener. In that case start, end
     * and cancel are not reported to anyone.
     */
    @Nullable
    private LightShowListener mListener;
    /**
     * At most one player is held: playMedia releases the old one before storing a new one.
     */
    @Nullable
    private MediaPlayer mMediaPlayer;

    @Keep
    public static BaseLightShowFragment newInstance() {
        return new BaseLightShowFragment();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof LightShowListener) {
            mListener = (LightShowListener) context;
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.cue_fragment_base_light_show, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mLightShowBackground = view.findViewById(R.id.light_show_color_background);
        mLightShowImageForeground = view.findViewById(R.id.light_show_image_foreground);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Scoped to the activity, so other fragments of the same activity share the same sequence
        // of events.
        mLightShowViewModel = ViewModelProviders.of(requireActivity()).get(CUELightShowViewModel.class);
        // All three observers are registered with getViewLifecycleOwner(), so they are bound to
        // the view's lifecycle rather than the fragment's.
        LiveDataUtils.reObserve(mLightShowViewModel.getResults(), getViewLifecycleOwner(), mShowObserver);
        CUEDataViewModel cueDataViewModel = getCueDataViewModel();
        LiveDataUtils.reObserve(cueDataViewModel.getLightShows(), getViewLifecycleOwner(), mLightShowsObserver);
        LiveDataUtils.reObserve(cueDataViewModel.getTrackLookup(), getViewLifecycleOwner(), mLightShowsAudioObserver);
        // Built through a factory that wraps the CUE data view model. It is only used by flash
        // type 32 to process a tone carried in the flash extension.
        mToneViewModel = ViewModelProviders.of(requireActivity(), new CUEViewModelFactory(cueDataViewModel))
                .get(CUEToneViewModel.class);
    }

    @Override
    public void onDestroy() {
        // A sound that outlasted its show's end is released here.
        releaseMediaPlayer();
        super.onDestroy();
    }

    @Override
    public void onStop() {
        // Cancels any running show before stopping, which releases its resources and restarts tone
        // listening. When no show runs, the cancel returns at once.
        onLightShowCanceled();
        super.onStop();
    }

    @Override
    protected CUETone getTone() {
        return mTone;
    }

    protected LightShow getLightShow() {
        return mLightShow;
    }

    /**
     * Returns true only when both RECORD_AUDIO and CAMERA are granted. Otherwise it asks the
     * permission controller for CAPTURE_PERMISSIONS and returns false, and the caller skips the
     * trigger for now.
     */
    protected boolean checkPermissions() {
        int permissionAudio = requireActivity().checkCallingOrSelfPermission("android.permission.RECORD_AUDIO");
        int permissionCamera = requireActivity().checkCallingOrSelfPermission("android.permission.CAMERA");

        if (permissionAudio == PackageManager.PERMISSION_DENIED || permissionCamera == PackageManager.PERMISSION_DENIED) {
            getPermissionController().requestPermissions(CAPTURE_PERMISSIONS);
            return false;
        }
        return true;
    }

    public void triggerTone(@NonNull final CUETone tone) {
        // The tone is stored before the lookup so that initiateLightShow can read it through
        // getTone(). It also lets mLightShowsObserver retry the tone if no matching show is loaded
        // yet.
        mTone = tone;
        gotTrigger(tone);
    }

    private void gotTrigger(@NonNull final CUETone cueTone) {
        // A detached fragment does nothing here, but mTone stays set, so a later show map can
        // still start it.
        if (!isAdded()) {
            return;
        }
        final CUEDataViewModel cueDataViewModel = getCueDataViewModel();
        if (cueDataViewModel == null) return;
        Map<String, LightShow> shows = mLightShows;
        final LightShow lightShow = getLightShowByTone(cueDataViewModel.getCueData().getValue(), shows, cueTone.getTrigger());
        if (lightShow != null) {
            // initiateLightShow is marked @MainThread, so it is posted to the UI thread.
            // runOnUiThread runs it at once when the caller is already on that thread.
            requireActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    initiateLightShow(lightShow);
                }
            });
        }
    }

    @NonNull
    private final Observer<LightShowRepository.SequenceEvent> mShowObserver = new Observer<LightShowRepository.SequenceEvent>() {
        @Override
        public void onChanged(@Nullable LightShowRepository.SequenceEvent sequenceEvent) {
            // Events that arrive while no show runs, for example after a cancel or an end, are
            // dropped.
            if (sequenceEvent == null || !mIsLightShowRunning) return;
            // Event types other than 1 and 2 fall through the switch and are ignored.
            switch (sequenceEvent.getEventType()) {
                //flash
                case 1:
                    if (sequenceEvent.getFlash() != null) {
                        executeFlash(sequenceEvent.getLightShow(), sequenceEvent.getFlash());
                    }
                    break;
                //light show end
                case 2:
                    onLightShowEnded(sequenceEvent.getLightShow());
                    break;
            }
        }
    };

    /**
     * Stores all light shows for lookup by trigger.
     */
    @NonNull
    private final Map<String, LightShow> mLightShows = new HashMap<>();

    @NonNull
    private final Observer<Map<String, LightShow>> mLightShowsObserver = new Observer<Map<String, LightShow>>() {
        @Override
        public void onChanged(@Nullable Map<String, LightShow> showMap) {
            if (showMap != null) {
                // The map is cleared before being refilled, so shows missing from the new map do
                // not linger.
                mLightShows.clear();
                mLightShows.putAll(showMap);
                CUETone tone = getTone();
                // Retries a tone that arrived before its show was loaded. Example: a tone with a
                // trigger that finds nothing sets mTone; when a map containing that trigger
                // arrives, triggerTone runs again and starts the show, provided the permissions
                // are granted.
                if (checkPermissions() && tone != null && !TextUtils.isEmpty(tone.getTrigger())) {
                    triggerTone(tone);
                }
            }
        }
    };

    @NonNull
    private final Observer<ResourceLoader.ResourceInfo> mLightShowsAudioObserver = new Observer<ResourceLoader.ResourceInfo>() {
        @Override
        public void onChanged(@Nullable ResourceLoader.ResourceInfo resourceInfo) {
            if (resourceInfo != null && resourceInfo.isLoaded()) {
                String url = resourceInfo.getUrl();
                String type = resourceInfo.getType();
                Flash flash = mDelayedFlashes.get(url);
                // Only URLs that have a deferred flash of a running show are handled. Any other
                // loaded resource is ignored.
                if (flash != null && mIsLightShowRunning) {
                    setFlashResource(requireContext(), flash, type);
                    // The entry is removed after use so that a later load report for the same URL
                    // does not replay the flash.
                    mDelayedFlashes.remove(url);
                }
            }
        }
    };

    @CallSuper
    protected void onLightShowStarted(@NonNull LightShow show) {
        // A second start while running returns early, so the listener hears onLightShowStarted
        // only once per show.
        if (mIsLightShowRunning) {
            return;
        }
        mIsLightShowRunning = true;
        if (mListener != null) {
            mListener.onLightShowStarted(getTone());
        }
    }

    @CallSuper
    protected void onLightShowEnded(@NonNull LightShow show) {
        // Ending a show that is not running does nothing, so a late end event cannot notify the
        // listener twice.
        if (!mIsLightShowRunning) {
            return;
        }
        mIsLightShowRunning = false;
        // The ended show's tone is cleared so that new show data does not start it again.
        mTone = null;
        if (mListener != null) {
            mListener.onLightShowEnded();
        }
    }

    @CallSuper
    protected void onLightShowCanceled() {
        if (!mIsLightShowRunning) {
            return;
        }
        // Unlike a normal end, a cancel also releases resources.
        releaseLightShow();
        // The flag is cleared only after releaseLightShow has reset the view model and media.
        mIsLightShowRunning = false;
        if (mListener != null) {
            mListener.onLightShowCanceled();
        }
    }

    @MainThread
    private void initiateLightShow(@NonNull LightShow lightShow) {
        mLightShow = lightShow;

        CUETone tone = getTone();
        // Worked example: if CueHelper returns a trigger time of 10000 and the tone's timestamp is
        // 10500, timeLag is 500. That lag is passed to requestLightShow in the same units.
        long triggerTime = CueHelper.getTriggerTime(lightShow, tone.getTrigger(), tone.getDetectionLatency());
        long timeLag = tone.getTimestamp() - triggerTime;

        mLightShowViewModel.requestLightShow(lightShow, timeLag);
        onLightShowStarted(lightShow);
    }

    /**
     * Returns false when the fragment is not visible or the flash type is unknown. Otherwise it
     * returns true, including for type 18 and for URL types whose URL is empty and so do nothing.
     */
    protected synchronized boolean executeFlash(@NonNull LightShow lightShow, @NonNull Flash flash) {
        if (!isVisible()) {
            return false;
        }
        short type = flash.getType();
        CameraController controller = getCameraController();
        String url = flash.getUrl();
        Context context = requireContext();
        switch (type) {
            case 5:
                // When isUiBlocked is true, the effect still runs but the view is not made
                // visible. The base class never blocks.
                if (!isUiBlocked()) {
                    mLightShowBackground.setVisibility(View.VISIBLE);
                }
                FlashEffects.flashColors(mLightShowBackground, flash);
                break;
            case 35:
                controller.turnTorchOn();
                break;
            case 36:
                controller.turnTorchOff();
                break;
            case 0:
                controller.flashPulse(flash.getDuration());
                break;
            case 7:
                FlashEffects.fadeView(mLightShowImageForeground, flash.getDuration(), true);
                break;
            case 8:
                FlashEffects.fadeView(mLightShowImageForeground, flash.getDuration(), false);
                break;
            // Type 4 both vibrates and pulses the camera flash for the flash duration, while type
            // 3 only vibrates.
            case 4:
                FlashEffects.vibrate(context);
                controller.flashPulse(flash.getDuration());
                break;
            case 3:
                FlashEffects.vibrate(context);
                break;
            case 31:
                if (!isUiBlocked()) {
                    mLightShowImageForeground.setVisibility(View.VISIBLE);
                }
                FlashEffects.loadRemoteImage(mLightShowImageForeground, flash);
                break;
            case 40:
                if (!TextUtils.isEmpty(url)) {
                    // Type 40 opens the URL with ACTION_VIEW. If no activity can handle it, the
                    // exception is caught and nothing more happens.
                    try {
                        context.startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse(url)));
                    } catch (ActivityNotFoundException e) {
                        // No installed app opens the link
                    }
                }
                break;
            case 42:
                if (!TextUtils.isEmpty(url)) {
                    FlashEffects.showAlert(context, flash, lightShow);
                }
                break;
            case 43:
                if (!TextUtils.isEmpty(url)) {
                    CUEDataViewModel cueDataViewModel = getCueDataViewModel();
                    cueDataViewModel.setDemoTrackUrl(url);
                }
                break;
            case 44: {
                if (!TextUtils.isEmpty(url)) {
                    CUEDataViewModel cueDataViewModel = getCueDataViewModel();
                    cueDataViewModel.setDemoTrackUrl(url);
                }
                // When playMedia returns no player, the flash is deferred under its URL.
                // mLightShowsAudioObserver then plays it once the track lookup reports that
                // resource as loaded.
                MediaPlayer mediaPlayer = playMedia(context, flash);
                if (mediaPlayer == null) {
                    mDelayedFlashes.put(url, flash);
                }
            }
            break;
            case 12:
            case 13:
                // Types 12 and 13 are handled by the resource type derived from the URL, either
                // sound or image.
                setFlashResource(context, flash, ResourceUtils.getResourceType(url));
                break;
            case 37:
                // Type 37 blinks with the fixed values 0, 100 and 50, while type 1 takes its
                // second value from the flash duration.
                controller.scheduleFlashBlink(0, 100, 50);
                break;
            case 38:
                controller.stopFlashing();
                break;
            case 1:
                controller.scheduleFlashBlink(0, flash.getDuration(), 50);
                break;
            case 32: {
                // The flash extension carries an integer tone. If it is null, nothing is
                // processed.
                Integer cueTone = flash.getExtension();
                if (cueTone != null) {
                    mToneViewModel.processTone(cueTone);
                }
            }
            break;
            case 16:
            case 17:
                if (!TextUtils.isEmpty(url)) {
                    CUEDataViewModel cueDataViewModel = getCueDataViewModel();
                    cueDataViewModel.setDemoTrackUrl(url);
                }
                break;
            case 18:
                // known type without an action
                break;
            default:
                return false;
        }

        return true;
    }

    private void setFlashResource(@NonNull Context context, @NonNull Flash flash, String type) {
        // Resource types other than "raw" and "drawable" are ignored. A null type throws
        // NullPointerException from the string switch.
        switch (type) {
            case "raw": {
                playMedia(context, flash);
            }
            break;
            case "drawable": {
                if (!isUiBlocked()) {
                    if (DEBUG)
                        Log.d(TAG, "set image resource " + flash.getUrl());
                    // The previous image is cleared before the view is shown, so an old drawable
                    // does not appear while the new one loads.
                    mLightShowImageForeground.setActualImageResource(0);
                    mLightShowImageForeground.setVisibility(View.VISIBLE);
                }
                FlashEffects.loadImage(mLightShowImageForeground, flash);
            }
            break;
        }
    }

    @Nullable
    private MediaPlayer playMedia(@NonNull Context context, @NonNull Flash flash) {
        // Releasing first means a new sound stops any sound still playing. The returned value is
        // null when FlashEffects.playSound gives no player.
        releaseMediaPlayer();
        mMediaPlayer = FlashEffects.playSound(context, flash);
        return mMediaPlayer;
    }

    /**
     * Nulling the field after release makes later calls do nothing.
     */
    private void releaseMediaPlayer() {
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
    }

    /**
     * Subclasses override this to keep the light-show views hidden while effects still run.
     */
    protected boolean isUiBlocked() {
        return false;
    }

    /**
     * Returns the fragment to its idle state. It drops the tone and deferred flashes, resets the
     * view model's sequence, releases media, cancels camera flashing and restores the background
     * color and empty image. Tone listening restarts last, after everything is cleared.
     */
    protected void releaseLightShow() {
        mTone = null;
        mDelayedFlashes.clear();
        mLightShowViewModel.reset();
        releaseMediaPlayer();
        getCameraController().cancelFlashing();
        // reset background
        mLightShowBackground.setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.cue_primary_color));
        //clear image
        mLightShowImageForeground.setImageResource(0);
        startToneListening();
    }

    @Override
    protected int getCameraType() {
        return -1;
    }

    @Override
    public boolean isRunning() {
        return mIsLightShowRunning;
    }

    @Override
    protected boolean isToneRequired() {
        return false;
    }

    @Nullable
    LightShow getLightShowByTone(@Nullable CUEData cueData, @NonNull Map<String, LightShow> lightShows, @Nullable String trigger) {
        LightShow lightShow = null;
        if (!TextUtils.isEmpty(trigger)) {
            lightShow = lightShows.get(trigger);
        }
        return lightShow;
    }
}
