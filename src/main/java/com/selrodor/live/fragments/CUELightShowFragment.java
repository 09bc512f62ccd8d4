/*
 * Plays tone-triggered light shows over a camera view, lets the user photograph or film them, and
 * offers a winner form when a rank result qualifies. The base class detects tones and drives the
 * show through onLightShowStarted, executeFlash and onLightShowEnded or onLightShowCanceled. A
 * type 45 flash asks the shared CUEScoreViewModel for a rank; mWinnerObserver either cancels the
 * show or stores the result, and onLightShowEnded turns that stored result into the form. A
 * successful submission comes back through mFormDataObserver and releases the show. While
 * recording, tone listening is paused and the show layers are hidden, then both are restored once
 * capture finishes.
 */
package com.selrodor.live.fragments;

import android.Manifest;
import android.animation.Animator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.Keep;
import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;

import com.airbnb.lottie.LottieAnimationView;
import com.selrodor.live.R;
import com.selrodor.live.analytics.Analytics;
import com.selrodor.live.analytics.AnalyticsEvent;
import com.selrodor.live.camera.CameraController;
import com.selrodor.live.model.CUEData;
import com.selrodor.live.model.lightshow.Flash;
import com.selrodor.live.model.lightshow.LightShow;
import com.selrodor.live.repository.TriviaScoreRepository;
import com.selrodor.live.utils.AppExecutors;
import com.selrodor.live.utils.LiveDataUtils;
import com.selrodor.live.utils.media.PictureSaver;
import com.selrodor.live.viewmodel.CUEScoreViewModel;
import com.selrodor.live.view.TouchRecordListener;
import com.facebook.drawee.view.SimpleDraweeView;
import com.google.android.material.textfield.TextInputLayout;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * A fragment that show simple Light Shows, image, colors.
 */
@Keep
public class CUELightShowFragment extends BaseLightShowFragment implements
        // Camera
        CameraController.PictureListener, TouchRecordListener.ShutterCallback {

    private static final String TAG = "CUELightShowFragment";
    private static final boolean DEBUG = false;

    /**
     * Shortest video length in milliseconds; stopRecording delays the real camera stop until this
     * much time has passed.
     */
    private static final int MIN_RECORDING_TIME = 1500;
    /**
     * Request code used when this fragment asks for the storage permission itself.
     */
    private static final int REQUEST_PERMISSIONS = 4;
    private static final String VERSION_UNAVAILABLE = "UNAVAILABLE";

    /**
     * Needed before any capture starts; onTouchDown checks it first.
     */
    private static final String[] SAVE_PERMISSIONS = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};

    private CUEData mCueData;

    //Export
    private View mCameraOverlay;
    private LottieAnimationView mRecButton;
    private View mIconContainer;

    //Display
    private SimpleDraweeView mLightShowImageBackground;
    private View mLightShowColorBackground;
    private SimpleDraweeView mLightShowImageForeground;
    private TextView mLightShowDirectionsLabel;
    private CUEScoreViewModel mScoreViewModel;
    /**
     * Set only by setRecordingEnabled; it blocks the UI through isUiBlocked and gates
     * stopRecording.
     */
    private boolean mIsRecording;
    /**
     * Wall-clock start time in milliseconds, set only when startRecording managed to create an
     * output file.
     */
    private long mRecodingTime;

    /**
     * Latest rank result for the running show; null means no form will appear when the show ends.
     */
    @Nullable
    private TriviaScoreRepository.RankResult mScoreResult;

    //Winner Form
    private boolean mSubmitted;
    private ViewStub mFormStub;
    /**
     * Stays null until the first qualifying show ends; after that the inflated form is reused.
     */
    private View mFormView;
    private EditText mFormFullname;
    private EditText mFormEmail;
    private EditText mFormPhone;
    private TextInputLayout mFormFullnameLayout;
    private TextInputLayout mFormEmailLayout;
    private TextInputLayout mFormPhoneLayout;
    private TextView mSubmitForm;
    private TextView mWinnerMessage;

    @Keep
    public static CUELightShowFragment newInstance() {
        return new CUELightShowFragment();
    }

    @Override
    @StringRes
    protected int getTitle() {
        return R.string.cue_app_name;
    }

    @Override
    protected boolean isUiBlocked() {
        // While recording, the UI counts as blocked, so the base class can hold back other
        // interactions.
        return mIsRecording;
    }

    @Override
    public void onStart() {
        super.onStart();
        // mScoreViewModel is assigned in onActivityCreated, which runs before onStart, so it is
        // ready here.
        mScoreViewModel.startPolling();
    }

    @Override
    public void onDetach() {
        // Polling is stopped before detaching because the view model belongs to the activity and
        // outlives this fragment.
        mScoreViewModel.stopPolling();
        super.onDetach();
    }

    @Nullable
    @Override
    LightShow getLightShowByTone(@Nullable CUEData cueData, @NonNull Map<String, LightShow> lightShows, @Nullable String tone) {
        // A tone that matches a demo trigger returns null, so no light show starts for it.
        final List<String> demoTriggers;
        // When the CUEData names its own demo trigger, only that trigger is suppressed and the
        // resource array is ignored; otherwise every trigger in the array is suppressed.
        if (cueData == null || TextUtils.isEmpty(cueData.getDemoTriggerLightShow())) {
            demoTriggers = Arrays.asList(getResources().getStringArray(R.array.cue_demo_ls_trigger));
        } else {
            demoTriggers = Collections.singletonList(cueData.getDemoTriggerLightShow());
        }
        if (demoTriggers.contains(tone)) {
            return null;
        }
        return super.getLightShowByTone(cueData, lightShows, tone);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        FragmentActivity activity = requireActivity();
        // The view model is scoped to the activity, so other fragments of the same activity share
        // its rank and trivia results.
        mScoreViewModel = ViewModelProviders.of(activity).get(CUEScoreViewModel.class);
        // reObserve is used for both results so that a repeated onActivityCreated does not
        // register the observers twice.
        LiveDataUtils.reObserve(mScoreViewModel.getRankResults(), this, mWinnerObserver);
        LiveDataUtils.reObserve(mScoreViewModel.getTriviaResults(), this, mFormDataObserver);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.cue_fragment_light_show, container, false);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mCameraOverlay = view.findViewById(R.id.light_show_camera_overlay);

        //Export
        mRecButton = view.findViewById(R.id.light_show_record);
        mRecButton.setOnTouchListener(new TouchRecordListener(this));
        mIconContainer = view.findViewById(R.id.light_show_logo_container);

        //Display
        mLightShowImageBackground = view.findViewById(R.id.light_show_image_background);
        mLightShowColorBackground = view.findViewById(R.id.light_show_color_background);
        mLightShowImageForeground = view.findViewById(R.id.light_show_image_foreground);

        //Winner Form
        mFormStub = view.findViewById(R.id.light_show_winner_form);

        mLightShowDirectionsLabel = view.findViewById(R.id.light_show_directions_label);

        // Shows the listening prompt at once; it stays hidden if a tone is already held.
        displayListeningLabelWithFadeTime(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Every return to the foreground puts the idle background back and hides the show layers.
        resetListeningState();
    }

    @Override
    public boolean onBackPressed() {
        // A running show is cancelled and the back press is consumed; otherwise the base class
        // decides.
        if (isRunning()) {
            onLightShowCanceled();
            return true;
        }
        return super.onBackPressed();
    }

    @Override
    protected void onCUEDataUpdate(@NonNull CUEData cueData) {
        mCueData = cueData;
        setDirectionsTextView(mCueData);
    }

    private void setDirectionsTextView(@NonNull CUEData data) {
        final String[] versions = data.getVersions();
        if (versions == null) {
            return;
        }

        for (final String version : versions) {
            if (version.equalsIgnoreCase(VERSION_UNAVAILABLE)) {
                break;
            }
        }
    }

    @MainThread
    private void displayListeningLabelWithFadeTime(boolean displayListeningLabelWithFadeTime) {
        // This can be reached from callbacks after the fragment has detached, so it returns early
        // before touching any views.
        if (!isAdded()) {
            return;
        }
        // The prompt only shows when the caller asks for it and no tone is active; for example,
        // passing true while a tone is held hides it.
        displayListeningLabelWithFadeTime = getTone() == null && displayListeningLabelWithFadeTime;
        if (displayListeningLabelWithFadeTime) {
            mIconContainer.setVisibility(View.VISIBLE);
            mLightShowDirectionsLabel.setVisibility(View.VISIBLE);
            mLightShowDirectionsLabel.startAnimation(AnimationUtils.loadAnimation(requireContext(), R.anim.cue_ligthshow_direction_animation));
        } else {
            mIconContainer.setVisibility(View.GONE);
            mLightShowDirectionsLabel.clearAnimation();
            mLightShowDirectionsLabel.setVisibility(View.GONE);
        }
    }

    @MainThread
    private void resetListeningState() {
        displayListeningLabelWithFadeTime(true);
        // The idle background image is restored, and the foreground and color layers are hidden
        // until a show draws on them.
        mLightShowImageBackground.setActualImageResource(R.drawable.cue_nmbg);
        mLightShowImageForeground.setVisibility(View.GONE);
        mLightShowColorBackground.setVisibility(View.GONE);
    }

    @Override
    protected void onLightShowStarted(@NonNull LightShow lightShow) {
        super.onLightShowStarted(lightShow);
        // The logo is hidden here as well as inside displayListeningLabelWithFadeTime, because
        // that method returns early when the fragment is not added.
        mIconContainer.setVisibility(View.GONE);
        displayListeningLabelWithFadeTime(false);

        // The trigger of the current tone is logged as the event property.
        Analytics.trackEvent(requireContext(), new AnalyticsEvent.Builder("light_show")
                .addProperty("trigger", getTone().getTrigger())
                .build());
    }

    /**
     * The winner form appears only when the latest rank result qualifies. ViewStub.inflate
     * replaces the stub in the hierarchy, so the first win inflates the form and later wins show
     * it again.
     */
    @Override
    protected void onLightShowEnded(@NonNull LightShow lightShow) {
        super.onLightShowEnded(lightShow);
        if (mScoreResult != null && mScoreResult.isQualified()) {
            // inflate can run only once, because the stub leaves the hierarchy; later wins reuse
            // mFormView.
            if (mFormView == null) {
                mFormView = mFormStub.inflate();
            }
            mFormView.setVisibility(View.VISIBLE);
            // The field references are looked up again on every win and point to the same views
            // after the first inflate.
            mFormFullname = mFormView.findViewById(R.id.cue_trivia_form_fullname);
            mFormEmail = mFormView.findViewById(R.id.cue_trivia_form_email);
            mFormPhone = mFormView.findViewById(R.id.cue_trivia_form_phone);
            mSubmitForm = mFormView.findViewById(R.id.cue_trivia_form_submit);
            mFormFullnameLayout = mFormView.findViewById(R.id.cue_trivia_form_fullname_layout);
            mFormEmailLayout = mFormView.findViewById(R.id.cue_trivia_form_email_layout);
            mFormPhoneLayout = mFormView.findViewById(R.id.cue_trivia_form_phone_layout);
            mWinnerMessage = mFormView.findViewById(R.id.cue_lightshow_winner_message);
            // Re-enabled because a previous submission disabled the button.
            mSubmitForm.setEnabled(true);
            String winnerMessage = lightShow.getWinnerMessage();
            if (!TextUtils.isEmpty(winnerMessage)) {
                mWinnerMessage.setText(winnerMessage);
            } else {
                // With no message from the show, the template is filled with an empty first
                // argument, then the rank and the total.
                mWinnerMessage.setText(getString(R.string.trivia_form_result_title_template, "",
                        mScoreResult.getRank().getRank(),
                        mScoreResult.getRank().getTotal()));
            }
            mSubmitForm.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    submitForm();
                }
            });
        }
        // The tone is cleared whether or not the form appears, so the next tone can start a new
        // show.
        clearTone();
    }

    @Override
    protected void onLightShowCanceled() {
        // The result is dropped first so that the form check in onLightShowEnded finds nothing for
        // a cancelled show.
        mScoreResult = null;
        resetListeningState();
        super.onLightShowCanceled();
        clearTone();
    }

    @Override
    protected synchronized boolean executeFlash(@NonNull LightShow lightShow, @NonNull Flash flash) {
        // Flashes are skipped while the fragment is not visible, and false reports them as not
        // executed.
        if (!isVisible()) {
            return false;
        }
        // Flash types the base class knows are handled there; only type 45 is handled below, and
        // every other type reports false.
        if (super.executeFlash(lightShow, flash)) {
            return true;
        }
        if (flash.getType() != 45) {
            return false;
        }

        // A type 45 flash always counts as handled; its extension is sent as a rank request only
        // when present.
        Integer rank = flash.getExtension();
        if (rank != null) {
            mScoreViewModel.requestLightShowRank(mCueData, lightShow.getService(), rank);
        }
        return true;
    }

    private final Animator.AnimatorListener mRecButtonAnimationListener = new Animator.AnimatorListener() {
        @Override
        public void onAnimationStart(Animator animation) {
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            // After the save animation ends, the button goes back to the recording animation at
            // frame 0, and the listener removes itself so that it fires once per showRecodingDone.
            mRecButton.setAnimation(R.raw.cue_recording_button);
            mRecButton.setFrame(0);
            mRecButton.removeAnimatorListener(this);
        }

        @Override
        public void onAnimationCancel(Animator animation) {
        }

        @Override
        public void onAnimationRepeat(Animator animation) {
        }
    };

    /**
     * A result that does not qualify cancels the show at once. A null or qualifying result is
     * stored for onLightShowEnded.
     */
    @NonNull
    private final Observer<TriviaScoreRepository.RankResult> mWinnerObserver = new Observer<TriviaScoreRepository.RankResult>() {
        @Override
        public void onChanged(@Nullable TriviaScoreRepository.RankResult rankResult) {
            // A non-qualifying result cancels the show, which also clears mScoreResult, so it is
            // never stored.
            if (rankResult != null && !rankResult.isQualified()) {
                onLightShowCanceled();
                return;
            }
            mScoreResult = rankResult;
        }
    };


    @NonNull
    private final Observer<Boolean> mFormDataObserver = new Observer<Boolean>() {
        @Override
        public void onChanged(@Nullable Boolean submitted) {
            // A null value is ignored, so the stored flag and the button keep their state.
            if (submitted != null) {
                mSubmitted = submitted;
                if (mSubmitted) {
                    // A successful submission hides the form and resets the fragment to listening.
                    releaseLightShow();
                } else if (mSubmitForm != null) {
                    // A failed submission re-enables the button that submitForm disabled, so the
                    // user can retry.
                    mSubmitForm.setEnabled(true);
                }
            }
        }
    };

    /**
     * Start submission of the trivia form via score view model
     */
    private void submitForm() {
        // All three fields are checked on every submit, so each invalid field shows its error
        // together with the others.
        boolean validated = true;
        String fullname = mFormFullname.getText().toString();
        String email = mFormEmail.getText().toString();
        String phone = mFormPhone.getText().toString();

        if (TextUtils.isEmpty(fullname)) {
            validated = false;
            mFormFullnameLayout.setError(getText(R.string.trivia_form_fullname_error));
        } else {
            mFormFullnameLayout.setError(null);
            // Turning errors off removes the space reserved for the error text under a valid
            // field.
            mFormFullnameLayout.setErrorEnabled(false);
        }
        if (TextUtils.isEmpty(email) || !Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            validated = false;
            mFormEmailLayout.setError(getText(R.string.trivia_form_email_error));
        } else {
            mFormEmailLayout.setError(null);
            mFormEmailLayout.setErrorEnabled(false);
        }
        if (TextUtils.isEmpty(phone) || !Patterns.PHONE.matcher(phone).matches()) {
            validated = false;
            mFormPhoneLayout.setError(getText(R.string.trivia_form_phone_error));
        } else {
            mFormPhoneLayout.setError(null);
            mFormPhoneLayout.setErrorEnabled(false);
        }

        if (validated) {
            // The button stays disabled until mFormDataObserver reports the outcome, which
            // prevents duplicate requests.
            mScoreViewModel.requestTriviaScore(getLightShow().getService(), fullname, email, phone);
            mSubmitForm.setEnabled(false);
        }
    }

    @Override
    protected void releaseLightShow() {
        // The base release runs first, then this fragment's form and state are cleared.
        super.releaseLightShow();
        if (mFormView != null) {
            mFormView.setVisibility(View.GONE);
        }
        mScoreResult = null;
        // Clearing both fields means a later show starts with no stored rank and no submitted
        // flag.
        mSubmitted = false;

        resetListeningState();
    }

    @Override
    public boolean onTouchDown() {
        // Returning false leaves the touch unhandled when a permission is missing; the request is
        // shown, and the user has to press again after granting.
        if (!checkShouldShowPermissionsFragment(SAVE_PERMISSIONS, true)) {
            return false;
        }

        // Capture needs a running preview, so touches before the preview starts are ignored.
        if (!getCameraController().isPreviewing()) {
            return false;
        }
        setRecordingEnabled(true);
        // Tone listening stops so that no show starts during capture; restoreToneListening turns
        // it back on.
        stopToneListening();

        mRecButton.cancelAnimation();
        mRecButton.setAnimation(R.raw.cue_recording_button);
        mRecButton.playAnimation();

        return true;
    }

    @Override
    public void onShutter() {
    }

    @Override
    public void takePicture() {
        // The button stays disabled until setRecordingEnabled(false) runs from
        // restoreToneListening in onPictureTaken.
        mRecButton.setEnabled(false);
        getCameraController().takePicture(this);
    }

    @Override
    public void startRecording() {
        File video = PictureSaver.createImageFile(requireContext(), ".mp4");
        // When no output file can be created, nothing is recorded and mRecodingTime keeps its old
        // value.
        if (video != null) {
            getCameraController().startRecording(video);
            mRecodingTime = System.currentTimeMillis();
        }
    }

    @Override
    public void stopRecording() {
        // Without a preceding onTouchDown, mIsRecording is false and the call does nothing.
        if (!mIsRecording) {
            return;
        }
        // For example, a stop after 600 ms posts the real stop 900 ms later, while a stop after
        // 2000 ms stops at once.
        long recTime = System.currentTimeMillis() - mRecodingTime;
        // Keep recording until the minimum recording time has passed
        if (recTime < MIN_RECORDING_TIME) {
            mRecButton.postDelayed(new Runnable() {
                @Override
                public void run() {
                    stopCameraRecording();
                    restoreToneListening();
                }
            }, MIN_RECORDING_TIME - recTime);
        } else {
            stopCameraRecording();
            restoreToneListening();
        }
        // The done animation plays immediately, even when the camera stop is still waiting.
        showRecodingDone();
    }

    private void stopCameraRecording() {
        Uri video = getCameraController().stopRecording();
        if (video != null) {
            // A non-null file is passed to the media scanner, so the video shows up in media
            // queries.
            PictureSaver.scanFile(requireContext(), video.getPath());
        }
    }

    @Override
    public void onPictureTaken(@NonNull final byte[] data, int rotationDegree) {
        if (!isAdded()) {
            return;
        }
        // The context is captured on the main thread because the background task may run after the
        // fragment detaches.
        final Context context = requireContext();
        // Writing the photo runs on the network executor so that the main thread does not wait on
        // file input and output.
        AppExecutors.getInstance().getNetworkExecutor().execute(new Runnable() {
            @Override
            public void run() {
                Uri photoUri = PictureSaver.savePhoto(context, data);
                if (photoUri != null) {
                    PictureSaver.saveImage(context, photoUri, "", "");
                }
            }
        });

        // The preview is restarted so that another capture can begin.
        getCameraController().startPreview();

        showRecodingDone();
        restoreToneListening();
    }

    private void restoreToneListening() {
        // Listening starts before the layers return, so the show can resume right after capture.
        startToneListening();
        setRecordingEnabled(false);
    }

    private void showRecodingDone() {
        mRecButton.cancelAnimation();
        // The listener swaps the button back to the recording animation once the save animation
        // finishes.
        mRecButton.addAnimatorListener(mRecButtonAnimationListener);
        mRecButton.setAnimation(R.raw.cue_recording_save);
        mRecButton.playAnimation();
    }

    private void setRecordingEnabled(boolean recording) {
        if (recording) {
            // During capture, every show layer and the listening prompt are hidden, so only the
            // camera view remains.
            mIconContainer.animate().alpha(0).start();
            mCameraOverlay.setVisibility(View.GONE);
            displayListeningLabelWithFadeTime(false);
            mLightShowImageForeground.setVisibility(View.GONE);
            mLightShowImageBackground.setVisibility(View.GONE);
            mLightShowColorBackground.setVisibility(View.GONE);
        } else {
            mIconContainer.animate().alpha(1).start();
            mCameraOverlay.setVisibility(View.VISIBLE);
            // The listening prompt returns only when no show is running, so it does not cover an
            // active show.
            if (!isRunning()) {
                displayListeningLabelWithFadeTime(true);
            }
            mLightShowImageForeground.setVisibility(View.VISIBLE);
            mLightShowImageBackground.setVisibility(View.VISIBLE);
            mLightShowColorBackground.setVisibility(View.VISIBLE);
            // Re-enables the button that takePicture disabled.
            mRecButton.setEnabled(true);
        }
        mIsRecording = recording;
    }

    private boolean checkShouldShowPermissionsFragment(@NonNull String[] permissions, boolean requestPermissions) {
        final Activity activity = getActivity();
        if (activity == null) {
            throw new IllegalStateException("Not attached to activity");
        }
        boolean hasPermissions = true;
        for (String permission : permissions) {
            // Every permission must be granted; after the first denied one, hasPermissions stays
            // false for the rest of the loop.
            if (hasPermissions && activity.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) {
                hasPermissions = true;
            } else {
                hasPermissions = false;
            }
        }
        if (!hasPermissions) {
            // With requestPermissions true, the fragment shows the system request itself using
            // REQUEST_PERMISSIONS; otherwise the permission controller handles the request.
            if (requestPermissions) {
                requestPermissions(permissions, REQUEST_PERMISSIONS);
            } else {
                getPermissionController().requestPermissions(permissions);
            }
            return false;
        }
        return true;
    }

    @Override
    protected boolean hasRecorder() {
        return true;
    }

    @Override
    protected boolean hasAutoFocus() {
        return true;
    }

    @Override
    protected boolean isCaptureEnabled() {
        return true;
    }

    @Override
    protected int getCameraType() {
        return -1;
    }

}
