/*
 * Runs a timed selfie capture that a detected tone sets off. It then lets the user pick an overlay
 * filter, and save or share the photo. onCUEDataUpdate picks the SelfieCam whose trigger matches
 * the tone and computes an end time. startSelfieCam starts the preview and, after a delay, a
 * countdown whose end takes the picture. Camera bytes go to the view model, which returns a Uri
 * through LiveData to mPhotoObserver. onPhotoReady shows the still, and transitToEditMode swaps in
 * a lazily inflated filter carousel and closes the camera. Save and share requests go back through
 * the view model and return in mPictureObserver. A share result arms forwarding, which onResume
 * runs after the user comes back.
 */
package com.selrodor.live.fragments;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.drawable.Animatable;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import androidx.annotation.IntRange;
import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.util.Pair;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSnapHelper;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SnapHelper;

import com.selrodor.live.R;
import com.selrodor.live.SelfieCamListener;
import com.selrodor.live.analytics.Analytics;
import com.selrodor.live.analytics.AnalyticsEvent;
import com.selrodor.live.camera.CameraController;
import com.selrodor.live.model.CUEData;
import com.selrodor.live.model.CUETone;
import com.selrodor.live.model.selfiecam.Filter;
import com.selrodor.live.model.selfiecam.SelfieCam;
import com.selrodor.live.utils.AppExecutors;
import com.selrodor.live.utils.LiveDataUtils;
import com.selrodor.live.utils.media.CueHelper;
import com.selrodor.live.utils.media.PictureSaver;
import com.selrodor.live.utils.media.ResourceUtils;
import com.selrodor.live.view.AutoFitTextureView;
import com.selrodor.live.viewmodel.CUESelfieCamViewModel;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.AbstractDraweeController;
import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.view.SimpleDraweeView;
import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;
import java.util.List;

/**
 * Acts as the CameraController.PictureListener, so the controller calls onShutter and
 * onPictureTaken on it during a capture.
 */
@Keep
public class CUESelfieCamFragment extends CameraFragment implements CameraController.PictureListener {

    /*
     * Constants
     */

    private static final String TAG = "CUESelfieCamFragment";
    private static final boolean DEBUG = false;

    /**
     * Checked by savePicture with request set to true, so a missing grant is requested by this
     * fragment under REQUEST_PERMISSIONS.
     */
    private static final String[] SAVE_PERMISSIONS = {
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
    };

    /**
     * The text shows tenths of a second, so each displayed tenth spans about four 25 ms ticks.
     */
    private static final int COUNT_DOWN_INTERVAL = 25; // ms
    private static final int SHUTTER_ANIMATION_DURATION = 1000; //ms
    /**
     * Used for all three edit-mode animations: the camera layout slide, the bottom image fade, and
     * the filter layout fade-in.
     */
    private static final long TRANSITION_DURATION = 300L; // ms
    /**
     * Countdown length after a retake. It starts at once, with no handler delay.
     */
    private static final int RETAKE_PREPARE_DURATION = 5000; //ms

    /**
     * Passed to AutoFitTextureView.setAspectRatio in onCreateView, giving a 4:5 preview.
     */
    private static final int CAMERA_ASPECT_RATION_WIDTH = 4;
    private static final int CAMERA_ASPECT_RATION_HEIGHT = 5;

    /**
     * Request code handed to PictureSaver.shareImage together with this fragment.
     */
    private static final int REQUEST_SHARE = 5;
    private static final int REQUEST_PERMISSIONS = 4;

    /**
     * Sent to submitSave as the picture type and returned as saved.first in mPictureObserver,
     * where they must match the switch labels.
     */
    private static final String PICTURE_TYPE_SHARE = "share";
    private static final String PICTURE_TYPE_SAVE = "save";

    /*
     * Views
     */

    private View mCameraLayout;
    private TextView mTitleView;
    private AutoFitTextureView mCameraView;
    private TextView mCountDownView;
    private SimpleDraweeView mBottomImageView;
    /**
     * Inflated at most once, by inflateFiltersLayout.
     */
    private ViewStub mFiltersStub;
    private SimpleDraweeView mFilterImage;
    private SimpleDraweeView mSelfieCamImage;
    private View mShutterView;
    /**
     * Null until inflateFiltersLayout runs. transitToEditMode and inflateFiltersLayout both treat
     * a non-null value as "edit mode already entered".
     */
    private View mFiltersLayout;
    /**
     * Set only when the filter layout is inflated, so it is null before the first photo.
     */
    private RecyclerView mFiltersList;
    private View mRootContainer;

    /**
     * Views which should be enabled/disabled
     */
    private final List<View> mFilterLayoutControls = new ArrayList<>(5);

    /*
     * Data
     */

    /**
     * Handler to execute delayed actions. Starts SelfieCam count down with delay.
     */
    @NonNull
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    /**
     * Set in onActivityCreated; any use before that point would find it null.
     */
    private CUESelfieCamViewModel mSelfieCamViewModel;

    /**
     * Used to control associated Activity
     * Used to notify listener if SelfieCam starts
     */
    @Nullable
    private SelfieCamListener mListener;

    /**
     * At most one timer exists at a time, because startCountDown cancels the previous one through
     * resetCountDown.
     */
    @Nullable
    private CountDownTimer mCountDownTimer;

    /**
     * Set by startSelfieCam. forwardTo, onResume and mPictureObserver read it for texts and the
     * forwarding URL.
     */
    @Nullable
    private SelfieCam mSelfieCam;

    /**
     * Current picture
     */
    @Nullable
    private Uri mPhoto;
    /**
     * URL of the filter overlay now shown, sent with each save or share. It stays null until the
     * first selection, and onFilterSelected compares against it to skip redrawing.
     */
    @Nullable
    private String mLastUsedSource;
    /**
     * Uri returned by the last PictureSaver save or share call.
     */
    @Nullable
    private Uri mResult;

    /**
     * Left this fragment because published to third party app
     */
    private boolean mLeftToShare;

    /**
     * Armed by mShareObserver and disarmed by forwardTo, so each share result leads to at most one
     * forward.
     */
    private boolean mForwardingEnabled;

    /**
     * Replaced on every startSelfieCam call. The carousel attaches whichever adapter is current
     * when the filter layout is first inflated.
     */
    @Nullable
    private FilterAdapter mFiltersAdapter;
    /**
     * Created in inflateFiltersLayout; used by the scroll listener and scrollToFilterPosition to
     * find and center the snapped item.
     */
    private SnapHelper mSnapHelper;

    @Keep
    public static CUESelfieCamFragment newInstance(@NonNull CUETone tone) {
        // A null tone fails here, before any fragment is created.
        if (tone == null) throw new IllegalArgumentException("tone shouldn't be null");

        final CUESelfieCamFragment fragment = new CUESelfieCamFragment();
        Bundle args = new Bundle(1);
        // The tone travels in the fragment arguments under the key "cue:tone".
        args.putParcelable("cue:tone", tone);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The listener is kept only if the host implements SelfieCamListener; otherwise it stays
        // null and every notification is skipped.
        if (context instanceof SelfieCamListener) {
            mListener = (SelfieCamListener) context;
        }
    }

    @Override
    public void onDetach() {
        // Cleared so that no callback reaches an activity this fragment has left.
        mListener = null;

        super.onDetach();
    }

    /**
     * These fixed answers configure the base CameraFragment. retakePhoto also passes getCameraType
     * and isCaptureEnabled to CameraController.open.
     */
    @Override
    public boolean isRunning() {
        return false;
    }

    @Override
    protected boolean hasAutoFocus() {
        return true;
    }

    @Override
    protected boolean isToneRequired() {
        return true;
    }

    @Override
    protected int getCameraType() {
        return 1;
    }

    @Override
    protected boolean isCaptureEnabled() {
        return true;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.cue_fragment_selfie_cam, container, false);

        mRootContainer = rootView;
        mCameraLayout = rootView.findViewById(R.id.selfie_cam_camera_layout);

        mTitleView = rootView.findViewById(R.id.selfie_cam_title_view);
        mCameraView = rootView.findViewById(R.id.cue_texture_view);
        mCountDownView = rootView.findViewById(R.id.selfie_cam_count_down_view);
        mBottomImageView = rootView.findViewById(R.id.selfie_cam_bottom_image_view);
        mFiltersStub = rootView.findViewById(R.id.selfie_cam_filters_stub);
        mFilterImage = rootView.findViewById(R.id.selfie_cam_filters_image);
        mSelfieCamImage = rootView.findViewById(R.id.selfie_cam_image);
        mShutterView = rootView.findViewById(R.id.selfie_cam_shutter_view);

        // FIT_CENTER scales the bottom image to fit inside the view, so it is not cropped.
        mBottomImageView.getHierarchy().setActualImageScaleType(ScalingUtils.ScaleType.FIT_CENTER);
        // The texture view sizes itself to 4:5 from the aspect constants.
        mCameraView.setAspectRatio(CAMERA_ASPECT_RATION_WIDTH, CAMERA_ASPECT_RATION_HEIGHT);

        return rootView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Scoped to this fragment, so the view model and its LiveData outlive configuration
        // changes.
        mSelfieCamViewModel = ViewModelProviders.of(this).get(CUESelfieCamViewModel.class);

        // Listen to photo
        LiveDataUtils.reObserve(mSelfieCamViewModel.getCapturedImage(), this, mPhotoObserver);
        // Save and share results arrive as a (type, Uri) pair, and the name result drives
        // forwarding.
        LiveDataUtils.reObserve(mSelfieCamViewModel.getSaveResults(), this, mPictureObserver);
        LiveDataUtils.reObserve(mSelfieCamViewModel.getNameResult(), this, mShareObserver);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Capture permissions are checked again on every resume. When any are missing, the base
        // permission controller is asked, because request is false.
        checkShouldShowPermissionsFragment(CAPTURE_PERMISSIONS, false);

        // Forwarding needs three things: the fragment was stopped, a share result arrived, and a
        // SelfieCam has started.
        if (mLeftToShare
                && mForwardingEnabled
                && mSelfieCam != null) {
            forwardTo();
        }

        // Cleared on every resume, so a later resume without a stop in between never forwards.
        mLeftToShare = false;
    }

    @Override
    public void onStop() {
        // Cancels the timer and any delayed countdown start, so no picture is taken while the
        // fragment is stopped.
        resetCountDown();

        // Any stop counts as leaving, not just a launch of a share target.
        mLeftToShare = true;

        super.onStop();
    }

    @Override
    public boolean onBackPressed() {
        goBack();
        return true;
    }

    private void goBack() {
        // Pops up to and including the first back stack entry, then runs the pop at once; the back
        // stack must hold at least one entry.
        final FragmentManager fragmentManager = requireFragmentManager();
        final FragmentManager.BackStackEntry backStackEntry = fragmentManager.getBackStackEntryAt(0);
        fragmentManager.popBackStack(backStackEntry.getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
        fragmentManager.executePendingTransactions();
    }

    @Override
    protected void onCUEDataUpdate(@NonNull CUEData data) {
        super.onCUEDataUpdate(data);

        // Nothing happens without a SelfieCam list, capture permissions and a SelfieCam whose
        // trigger matches the tone.
        final List<SelfieCam> selfieCams = data.getServices().getSelfieCams();
        if (selfieCams == null) return;

        if (!checkShouldShowPermissionsFragment(CAPTURE_PERMISSIONS, false)) return;

        final CUETone tone = getTone();
        final String trigger = tone.getTrigger();

        SelfieCam activeSelfieCam = null;
        // The first SelfieCam in list order that has the tone's trigger wins.
        for (SelfieCam selfieCam : selfieCams) {
            if (CueHelper.hasTrigger(selfieCam, trigger)) {
                // Found trigger that has active SelfieCam
                activeSelfieCam = selfieCam;
                break;
            }
        }
        if (activeSelfieCam == null) return; // No active SelfieCam found

        if (mListener != null) {
            mListener.onSelfieCamStarted(tone);
        }

        // Example: timestamp 10000, trigger delay 2000 and duration 5000 give startSelfieCam an
        // end time of 10000 - 2000 + 5000 = 13000.
        final long triggerDeviation = tone.getDetectionLatency();
        final long delay = CueHelper.getTriggerTime(activeSelfieCam, trigger, triggerDeviation);
        final long referenceTime = tone.getTimestamp();
        startSelfieCam(activeSelfieCam, referenceTime - delay + activeSelfieCam.getDuration());
    }

    private boolean checkShouldShowPermissionsFragment(@NonNull String[] permissions,
                                                       boolean request) {
        final Activity activity = getActivity();
        if (activity == null)
            throw new IllegalStateException("Not attached to activity");

        boolean permissionAllowed = true;
        for (String permission : permissions) {
            // Once one permission is denied, the && short-circuits and later permissions are not
            // checked.
            permissionAllowed = permissionAllowed
                    && activity.checkCallingOrSelfPermission(permission)
                    == PackageManager.PERMISSION_GRANTED;
        }

        if (!permissionAllowed) {
            if (request) {
                requestPermissions(permissions, REQUEST_PERMISSIONS);
            } else {
                getPermissionController().requestPermissions(permissions);
            }

            return false;
        }

        return true;
    }

    @Override
    public void onShutter() {
        // Flash overlay: it starts fully opaque and fades to transparent over one second on a
        // hardware layer, then is set to GONE.
        mShutterView.setVisibility(View.VISIBLE);
        mShutterView.setAlpha(1f);
        mShutterView
                .animate()
                .alpha(0f)
                .withLayer()
                .setDuration(SHUTTER_ANIMATION_DURATION)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        mShutterView.setVisibility(View.GONE);
                    }
                });
    }

    @Override
    public void onPictureTaken(@NonNull byte[] data, int orientation) {
        // The view model turns the bytes into a Uri, which comes back through getCapturedImage to
        // mPhotoObserver.
        mSelfieCamViewModel.submitCapture(data, orientation);
    }

    /**
     * Called when SelfieCam should start
     *
     * @param endTime when SelfieCam should end - in epoch millis
     */
    private void startSelfieCam(@NonNull SelfieCam selfieCam, long endTime) {
        // Kept before anything else so that sharing and forwarding later use this SelfieCam's
        // texts and URL.
        mSelfieCam = selfieCam;
        Analytics.trackEvent(requireContext(), new AnalyticsEvent.Builder("selfie_cam")
                .addProperty("trigger", getTone().getTrigger())
                .build());

        if (mListener != null) {
            mListener.onSelfieCamStarted(getTone());
        }

        // Drops any earlier timer or pending delayed start, so a restarted SelfieCam cannot take
        // two pictures.
        resetCountDown();

        // Show texts
        mTitleView.setText(selfieCam.getTitleText());

        // Show bottom image
        final String bottomImage = selfieCam.getBottomImageUrl();
        // An empty value clears the image. A name that resolves to a local resource id uses that
        // resource; anything else is loaded as a URI.
        if (TextUtils.isEmpty(bottomImage)) {
            mBottomImageView.setImageResource(0);
        } else {
            final int resId = ResourceUtils.getResourceId(requireContext(), bottomImage);
            if (resId > 0) {
                mBottomImageView.setImageResource(resId);
            } else {
                mBottomImageView.setImageURI(bottomImage);
            }
        }

        // Show preview
        final CameraController cameraController = getCameraController();
        // The preview runs for the whole delay and countdown.
        cameraController.startPreview();

        // Show filters
        mFiltersAdapter = new FilterAdapter(requireContext(), selfieCam, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This click listener can run only after inflateFiltersLayout has set
                // mFiltersList.
                final RecyclerView recyclerView = mFiltersList;
                final int adapterPos = recyclerView.getChildAdapterPosition(v);
                // Centering the tapped item fires onScrolled, which selects its filter.
                scrollToFilterPosition(v, true);
            }
        });

        // Show count down
        final long remainingDelay = endTime - System.currentTimeMillis();
        // Example: end 13000 and now 10500 show "2.5" right away. The text then stays fixed until
        // the delayed countdown begins.
        mCountDownView.setText(formatCountDownText(remainingDelay));
        mCountDownView.setVisibility(View.VISIBLE);

        // The remaining time is recomputed when the runnable runs, so the delay comes out of the
        // countdown. Posted at 10500 with a 1000 ms delay, it counts down 13000 - 11500 = 1500 ms.
        mMainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                final long changedEndTime = endTime - System.currentTimeMillis();
                startCountDown(changedEndTime);
            }
        }, selfieCam.getDelay());
    }

    private void sharePicture() {
        // Without a photo there is nothing to share. Otherwise the photo and the current filter
        // source go to the view model as a share request.
        if (mPhoto == null) return;
        mSelfieCamViewModel.submitSave(PICTURE_TYPE_SHARE, mPhoto, mLastUsedSource);
    }

    private void retakePhoto() {
        // Disable controls while retaking
        for (View v : mFilterLayoutControls) {
            v.setEnabled(false);
        }

        // Clearing the photo lets takePicture proceed again, since it returns early while mPhoto
        // is set.
        mPhoto = null;

        mSelfieCamImage.setVisibility(View.GONE);
        mCameraView.setVisibility(View.VISIBLE);

        final CameraController cameraController = getCameraController();
        // The camera is reopened here because transitToEditMode closed it after the previous
        // photo.
        cameraController.open(
                requireContext(),
                getCameraType(),
                isCaptureEnabled(),
                hasRecorder()
        );
        // The preview is bound to the texture view's current size and the display rotation.
        final int rotation = requireActivity().getWindowManager().getDefaultDisplay().getRotation();
        cameraController.bindPreview(mCameraView.getSurfaceTexture(),
                mCameraView.getWidth(),
                mCameraView.getHeight(),
                rotation,
                true
        );
        cameraController.startPreview();

        // Give user 5000 ms to get ready
        startCountDown(RETAKE_PREPARE_DURATION);
    }

    private void savePicture() {
        // Without write storage permission this requests it and returns without saving; this
        // method does not retry afterwards.
        if (!checkShouldShowPermissionsFragment(SAVE_PERMISSIONS, true)) return;

        if (mPhoto == null) return;

        mSelfieCamViewModel.submitSave(PICTURE_TYPE_SAVE, mPhoto, mLastUsedSource);
    }

    /**
     * Forward user to third party service to keep him engaged
     */
    private void forwardTo() {
        final SelfieCam selfieCam = mSelfieCam;
        if (selfieCam == null) return;

        // Disarmed before the URL check, so even an empty URL uses up the pending forward.
        mForwardingEnabled = false;

        final String forwardingURL = selfieCam.getForwardingURL();
        if (TextUtils.isEmpty(forwardingURL)) return;
        //Create dialog
        String forwardingMessageTitle = selfieCam.getForwardingTitle(); // title of dialog
        String forwardingMessageText = selfieCam.getForwardingBody(); // body of dialogs

        // The URL opens directly only when both texts are empty. If either text is set, a dialog
        // shows with one open button, and dismissing it opens nothing.
        if(TextUtils.isEmpty(forwardingMessageTitle) && TextUtils.isEmpty(forwardingMessageText)){
            PictureSaver.openUrl(requireContext(), forwardingURL);
        } else {
            new AlertDialog.Builder(requireContext())
                    .setTitle(forwardingMessageTitle)
                    .setMessage(forwardingMessageText)
                    .setPositiveButton(R.string.selfie_cam_forwarding_dialog_open,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    PictureSaver.openUrl(CUESelfieCamFragment.this.requireContext(), forwardingURL);
                                }
                            }).show();
        }
    }

    /**
     * Called when new photo has been taken on background
     * Display it to user
     */
    private void onPhotoReady(@NonNull Uri uri) {
        // transitToEditMode runs in onFinalImageSet, so the camera view is hidden only after the
        // still is on screen. onFinalImageSet fires again after each retake, which the repeat path
        // in transitToEditMode handles.
        mPhoto = uri;

        final AbstractDraweeController controller = Fresco
                .newDraweeControllerBuilder()
                .setUri(mPhoto)
                .setControllerListener(new BaseControllerListener() {
                    @Override
                    public void onFinalImageSet(
                            String id,
                            @Nullable Object imageInfo,
                            @Nullable Animatable anim) {
                        transitToEditMode();
                    }
                })
                .build();
        mSelfieCamImage.setVisibility(View.VISIBLE);
        mSelfieCamImage.setController(controller);

        // Controls are enabled as soon as loading starts, not once the image is shown.
        for (View v : mFilterLayoutControls) {
            v.setEnabled(true);
        }
    }

    /**
     * Only one countdown can run: the previous one is cancelled first. Every tick redraws the
     * text, and the finish hides it and takes the picture.
     */
    private void startCountDown(@IntRange(from = 100L) long countDownMs) {
        final TextView countDownView = mCountDownView;

        resetCountDown();

        countDownView.setVisibility(View.VISIBLE);

        mCountDownTimer = new CountDownTimer(countDownMs, COUNT_DOWN_INTERVAL) {
            @Override
            public void onTick(long millisUntilFinished) {
                countDownView.setText(formatCountDownText(millisUntilFinished));
            }

            @Override
            public void onFinish() {
                countDownView.setVisibility(View.GONE);
                // takePicture runs on the network executor, off the main thread.
                AppExecutors.getInstance().getNetworkExecutor().execute(new Runnable() {
                    @Override
                    public void run() {
                        takePicture();
                    }
                });
            }
        }.start();
    }

    private void resetCountDown() {
        // A count down that is still waiting for its start delay is dropped as well.
        mMainHandler.removeCallbacksAndMessages(null);
        // Nulled so that the next startCountDown builds a fresh timer.
        if (mCountDownTimer != null) {
            mCountDownTimer.cancel();

            mCountDownTimer = null;
        }

        mCountDownView.setVisibility(View.GONE);
    }

    /**
     * Example: 1960 ms gives 1.96f, formatted as "2.0". The decimal separator follows the default
     * locale.
     */
    @SuppressLint("DefaultLocale")
    private static String formatCountDownText(long millisUntilFinished) {
        return String.format("%.1f", millisUntilFinished / 1000f);
    }

    private void takePicture() {
        // A photo already waiting for review blocks a second capture.
        if (mPhoto != null) return;

        getCameraController().takePicture(this);
    }

    private void displayPictureSavedMessage(@Nullable Uri uri) {
        // A null Uri means the save failed, so a short generic error is shown. Otherwise a long
        // snackbar offers to open the saved picture.
        if (uri == null) {
            Snackbar.make(mRootContainer,
                    getString(R.string.cue_generic_error_message),
                    Snackbar.LENGTH_SHORT
            ).show();
            return;
        }

        Snackbar.make(mRootContainer,
                getString(R.string.selfie_cam_open_saved_message),
                Snackbar.LENGTH_LONG
        ).setAction(R.string.selfie_cam_open_saved_picture,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        PictureSaver.viewImage(mRootContainer.getContext(), uri);
                    }
                }
        ).show();
    }

    private void transitToEditMode() {
        // Hide camera view
        mCameraView.setVisibility(View.GONE);

        // Already transited: only the camera that retakePhoto reopened is closed again
        if (mFiltersLayout != null) {
            getCameraController().closeCamera();
            return;
        }

        // On the first call the camera layout slides up by the title's height while the bottom
        // image fades out.
        final int titleHeight = mTitleView.getHeight();
        mCameraLayout.animate()
                .translationY(-titleHeight)
                .setDuration(TRANSITION_DURATION)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // The animation can end after the fragment is detached, when its views and
                        // context must not be used.
                        if (!isAdded()) {
                            // Fragment has been detached
                            return;
                        }

                        mBottomImageView.setVisibility(View.GONE);
                        mTitleView.setVisibility(View.GONE);
                        // With the title now GONE, the offset is cleared so the layout pass alone
                        // positions the camera layout.
                        mCameraLayout.setTranslationY(0);

                        inflateFiltersLayout();
                        mFiltersLayout.animate()
                                .alpha(1)
                                .setDuration(TRANSITION_DURATION)
                                .setListener(new AnimatorListenerAdapter() {
                                    @Override
                                    public void onAnimationEnd(Animator animation) {
                                        // The camera is closed only once the filter layout is
                                        // fully visible.
                                        CUESelfieCamFragment.this.getCameraController().closeCamera();
                                    }
                                })
                                .start();
                    }
                })
                .start();

        // Runs alongside the slide; the image is then set to GONE when the slide ends.
        mBottomImageView.animate()
                .alpha(0)
                .setDuration(TRANSITION_DURATION)
                .start();
    }

    private void inflateFiltersLayout() {
        // Inflates the layout at most once, and only while the fragment is added. It uses whatever
        // adapter startSelfieCam last created.
        if (!isAdded()) {
            return; // Detached
        }

        if (mFiltersLayout != null) {
            return; // Already inflated
        }

        final Context context = requireContext();
        mFiltersLayout = mFiltersStub.inflate();
        // Starts transparent so transitToEditMode can fade it in.
        mFiltersLayout.setAlpha(0); //Hide

        final RecyclerView list = mFiltersLayout.findViewById(R.id.selfie_cam_filters_recycler_view);
        mFiltersList = list;

        final View.OnClickListener saveFilterListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                savePicture();
            }
        };
        final View saveIcon = mFiltersLayout.findViewById(R.id.selfie_cam_filters_save_icon);
        saveIcon.setOnClickListener(saveFilterListener);
        final View saveText = mFiltersLayout.findViewById(R.id.selfie_cam_filters_save_text);
        saveText.setOnClickListener(saveFilterListener);

        final View.OnClickListener retakeListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                retakePhoto();
            }
        };
        final View retakeIcon = mFiltersLayout.findViewById(R.id.selfie_cam_filters_retake_icon);
        retakeIcon.setOnClickListener(retakeListener);
        final View retakeText = mFiltersLayout.findViewById(R.id.selfie_cam_filters_retake_text);
        retakeText.setOnClickListener(retakeListener);

        final View shareButton = mFiltersLayout.findViewById(R.id.selfie_cam_filters_share_button);
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sharePicture();
            }
        });

        // Registered once, since this method inflates only once; that gives the five slots the
        // list was sized for.
        mFilterLayoutControls.add(saveIcon);
        mFilterLayoutControls.add(saveText);
        mFilterLayoutControls.add(retakeIcon);
        mFilterLayoutControls.add(retakeText);
        mFilterLayoutControls.add(shareButton);

        final LinearLayoutManager layoutManager = new LinearLayoutManager(
                context,
                RecyclerView.HORIZONTAL,
                false
        );
        list.setLayoutManager(layoutManager);

        //Line up the center filter
        mSnapHelper = new LinearSnapHelper();
        // The snap helper centers whichever item a scroll stops near.
        mSnapHelper.attachToRecyclerView(list);

        list.setAdapter(mFiltersAdapter);
        final FilterAdapter filtersAdapter = mFiltersAdapter;
        final int itemCount = filtersAdapter.getItemCount();
        // With Integer.MAX_VALUE items, half is 1073741823. Taking away its remainder lands on
        // index 0 of the list, which leaves room to scroll both ways. Example: two filters plus
        // the no-filter entry (size 3) gives remainder 0, and the extra 1 gives 1073741822, which
        // is index 2, the no-filter entry.
        final int startSelectedPosition = (itemCount / 2)
                - ((itemCount / 2) % filtersAdapter.filters.size())
                - (filtersAdapter.noFilterOption ? 1 : 0);
        // scrollToPosition only brings the item into view. The one-time layout listener below then
        // centers it without animation.
        list.scrollToPosition(startSelectedPosition);

        final ViewTreeObserver viewTreeObserver = list.getViewTreeObserver();
        viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                View view = layoutManager.findViewByPosition(startSelectedPosition);
                scrollToFilterPosition(view, false);
                // Removed after its first run, so later layouts do not scroll again.
                viewTreeObserver.removeOnGlobalLayoutListener(this);
            }
        });

        list.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                // Every scroll selects the item the snap helper would center. Repeats cost little
                // because onFilterSelected skips an unchanged source.
                final View view = mSnapHelper.findSnapView(layoutManager);
                final int position = mFiltersList.getChildLayoutPosition(view);
                onFilterSelected(position);
            }
        });
    }

    private void onFilterSelected(@IntRange(from = 0) int position) {
        // The adapter position is folded into the filter list by getFilter.
        final Filter filter = mFiltersAdapter.getFilter(position);
        final String newFilter = filter.getUrl();

        // Filter didn't change
        if (mLastUsedSource != null && mLastUsedSource.equals(newFilter)) return;

        // An empty or null URL hides the overlay, as for the no-filter entry. Otherwise the same
        // resource-or-URI lookup as the bottom image is used.
        if (TextUtils.isEmpty(newFilter)) {
            mFilterImage.setImageResource(0);
            mFilterImage.setVisibility(View.GONE);
        } else {
            final int resId = ResourceUtils.getResourceId(requireContext(), newFilter);
            if (resId > 0) {
                mFilterImage.setImageResource(resId);
            } else {
                mFilterImage.setImageURI(newFilter);
            }
            mFilterImage.setVisibility(View.VISIBLE);
        }

        // A null URL stored here does not match later, so choosing no-filter again re-clears the
        // overlay.
        mLastUsedSource = newFilter;
    }

    private void scrollToFilterPosition(@NonNull View view, boolean smoothScroll) {
        // The snap helper gives the x and y offsets that would center the view. A null result
        // leaves the list as it is.
        final RecyclerView.LayoutManager layoutManager = mFiltersList.getLayoutManager();
        final int[] distances = mSnapHelper.calculateDistanceToFinalSnap(layoutManager, view);
        if (distances == null) return;

        if (smoothScroll) {
            mFiltersList.smoothScrollBy(distances[0], distances[1]);
        } else {
            mFiltersList.scrollBy(distances[0], distances[1]);
        }
    }

    /**
     * Listens to received photo
     */
    @NonNull
    private final Observer<Uri> mPhotoObserver = new Observer<Uri>() {
        @Override
        public void onChanged(@Nullable Uri photo) {
            // Null values and updates that arrive without an activity are ignored.
            if (photo == null) return;
            if (getActivity() == null) return;

            mPhoto = photo;
            onPhotoReady(photo);
        }
    };

    /**
     * Listens to share results and enables forwarding
     */
    @NonNull
    private final Observer<String> mShareObserver = new Observer<String>() {
        @Override
        public void onChanged(@Nullable String type) {
            // Any non-null name result arms forwarding for the next resume after a stop.
            if (type == null) return;
            if (getActivity() == null) return;

            mForwardingEnabled = true;
        }
    };

    /**
     * Listens to save results for picture
     */
    @NonNull
    private final Observer<Pair<String, Uri>> mPictureObserver = new Observer<Pair<String, Uri>>() {
        @Override
        public void onChanged(@Nullable Pair<String, Uri> saved) {
            // saved.first is the picture type and saved.second is the processed picture. A missing
            // part is reported to Analytics and nothing else happens.
            if (saved == null) return;
            final FragmentActivity activity = getActivity();
            if (activity == null) return;

            if (saved.first == null) {
                Analytics.trackError(requireContext(), "Selfiecam: No type is defined");
                return;
            }
            if (saved.second == null) {
                Analytics.trackError(requireContext(), "Selfiecam: No picture created");
                return;
            }

            switch (saved.first) {
                case PICTURE_TYPE_SAVE:
                    // Saves with the SelfieCam's share text, then shows the outcome as a snackbar.
                    mResult = PictureSaver.saveImage(activity,
                            saved.second,
                            "",
                            mSelfieCam.getShareText()
                    );
                    displayPictureSavedMessage(mResult);
                    break;
                case PICTURE_TYPE_SHARE:
                    // Hands the picture to a share flow started from this fragment with
                    // REQUEST_SHARE.
                    mResult = PictureSaver.shareImage(CUESelfieCamFragment.this,
                            saved.second,
                            "",
                            mSelfieCam.getShareText(),
                            REQUEST_SHARE
                    );

                    // The forwarding URL goes to the view model; its name result drives
                    // mShareObserver, which arms forwardTo for the return from the share target.
                    mSelfieCamViewModel.setName(mSelfieCam.getForwardingURL());

                    if(mListener != null) {
                        // notify activity of selfiecam share
                        mListener.onSelfieCamResult(mResult);
                    }
                    break;
                // Unknown types are ignored.
                default:
                    break;
            }
        }
    };

    /**
     * An endless carousel: it reports Integer.MAX_VALUE items and maps each position onto the
     * filter list by modulo. Each item is a TextView with the filter's name.
     */
    final static class FilterAdapter extends RecyclerView.Adapter {

        private final LayoutInflater inflater;

        @NonNull
        private final View.OnClickListener clickListener;

        /**
         * Also read by inflateFiltersLayout to pick the start position.
         */
        final boolean noFilterOption;
        final List<Filter> filters;

        private FilterAdapter(@NonNull Context context,
                              @NonNull SelfieCam selfieCam,
                              @NonNull View.OnClickListener listener) {
            inflater = LayoutInflater.from(context);
            clickListener = listener;
            noFilterOption = selfieCam.hasNoFilterOption();
            filters = new ArrayList<>(selfieCam.getFilters());

            // The no-filter entry is appended to a copy of the read-only list getFilters returns,
            // so it always sits at the last index; the start position calculation relies on that.
            if (noFilterOption) {
                // A localized name with a null URL, which onFilterSelected treats as "no overlay".
                final Filter noFilter = new Filter(context.getString(R.string.selfie_cam_no_filter), null);
                filters.add(noFilter);
            }
        }

        @Nullable
        final Filter getFilter(@IntRange(from = 0) int position) {
            // Example: size 3 and position 1073741824 give index 1. The list must hold at least
            // one entry, or the modulo divides by zero.
            return filters.get(position % filters.size());
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            final View view = inflater.inflate(R.layout.cue_li_selfie_cam_filter_text,
                    parent,
                    false
            );
            // Every item shares one listener, which finds the item from the clicked view.
            view.setOnClickListener(clickListener);
            return new FilterViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            final Filter filter = getFilter(position);
            // The cast matches onCreateViewHolder, which only ever creates FilterViewHolder.
            final FilterViewHolder txtHolder = (FilterViewHolder) holder;

            txtHolder.nameView.setText(filter.getName());
        }

        @Override
        public int getItemCount() {
            // Positions wrap through getFilter, so the list never ends in either direction within
            // practical scrolling.
            return Integer.MAX_VALUE;
        }

        static final class FilterViewHolder extends RecyclerView.ViewHolder {

            private final TextView nameView;

            FilterViewHolder(View itemView) {
                super(itemView);

                // The inflated item's root view must itself be a TextView for this cast to
                // succeed.
                nameView = (TextView) itemView;
            }
        }
    }
}
