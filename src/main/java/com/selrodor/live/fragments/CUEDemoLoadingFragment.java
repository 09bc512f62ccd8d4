/*
 * Shows a demo loading page whose Lottie animation holds at its loading part until a trigger Uri
 * arrives, then plays to the end and lets the user continue. The base class delivers CUEData to
 * onCUEDataUpdate, which asks the activity-scoped CUEDemoViewModel for an image for the demo type
 * stored in the arguments. The view model's Uri LiveData reaches mUriObserver, which stores the
 * Uri in mTriggerUri and plays frames 120 to 180. When an animation run ends, the submit button is
 * enabled only if a Uri is known, and a click hands that Uri to the host's DemoLoadingListener.
 */
package com.selrodor.live.fragments;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;

import com.airbnb.lottie.LottieAnimationView;
import com.airbnb.lottie.LottieComposition;
import com.airbnb.lottie.LottieOnCompositionLoadedListener;
import com.selrodor.live.R;
import com.selrodor.live.model.CUEData;
import com.selrodor.live.utils.LiveDataUtils;
import com.selrodor.live.utils.SupportFragmentUtils;
import com.selrodor.live.viewmodel.CUEDemoViewModel;

@Keep
public class CUEDemoLoadingFragment extends BaseCueDataFragment {

    /**
     * Argument key for the demo type, written by newInstance and read back in onCUEDataUpdate.
     */
    private static final String BUNDLE_ARG_DEMO_TYPE = "cue:demo_type";

    private LottieAnimationView mIconImage;
    private TextView mDemoTitle;
    private TextView mDemoDescription;
    private View mDemoSubmitButton;

    /**
     * Stays null until the view model delivers a Uri. It decides whether the loading animation is
     * cut off at frame 120 and whether the submit button is enabled.
     */
    private Uri mTriggerUri;
    /**
     * Set in onAttach and cleared in onDetach. The submit click calls it without a null check, so
     * it must be present whenever the button can be clicked.
     */
    private DemoLoadingListener mListener;

    @Keep
    static CUEDemoLoadingFragment newInstance(int demoType) {
        CUEDemoLoadingFragment fragment = new CUEDemoLoadingFragment();
        Bundle args = new Bundle(1);
        args.putInt(BUNDLE_ARG_DEMO_TYPE, demoType);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mListener = SupportFragmentUtils.getListener(this, DemoLoadingListener.class);
    }

    @Override
    public void onDetach() {
        mListener = null;
        super.onDetach();
    }

    private CUEDemoViewModel mViewModel;

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        FragmentActivity activity = requireActivity();
        // The provider is scoped to the activity, so every fragment of the same activity gets the
        // same view model instance.
        mViewModel = ViewModelProviders.of(activity).get(CUEDemoViewModel.class);
        // This runs after onViewCreated, so mIconImage already exists when the observer fires.
        // Tying the observation to the view lifecycle stops callbacks once the view is destroyed.
        LiveDataUtils.reObserve(mViewModel.getImageUri(), getViewLifecycleOwner(), mUriObserver);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.cue_fragment_demo_page, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mIconImage = view.findViewById(R.id.cue_demo_image);
        mIconImage.setAnimation(R.raw.cue_demo_loading);

        // If the Uri is already known when the view is rebuilt, the full animation is allowed to
        // play.
        if(mTriggerUri == null) {
            mIconImage.addLottieOnCompositionLoadedListener(new LottieOnCompositionLoadedListener(){
                public void onCompositionLoaded(LottieComposition composition) {
                    // Stop at the loading part only while no trigger has arrived yet
                    if(mTriggerUri == null) {
                        // Frame 120 is also the first frame of the segment that mUriObserver
                        // plays, so the two parts join without a gap.
                        mIconImage.setMaxFrame(120);
                    }
                }
            });
        }

        // The callback runs only after the views below are found, so the references are filled in
        // by then. If no Uri has arrived when the loading part ends, the texts still change to
        // "ready" but the button stays disabled.
        mIconImage.addAnimatorListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animator) {
                mDemoSubmitButton.setEnabled(mTriggerUri != null);
                mDemoTitle.setText(R.string.cue_demo_ready);
                mDemoDescription.setText(R.string.cue_demo_ready_description);
            }
        });

        mDemoTitle = view.findViewById(R.id.cue_demo_title);
        mDemoTitle.setText(R.string.cue_demo_loading);

        mDemoDescription = view.findViewById(R.id.cue_demo_description);
        mDemoDescription.setText(R.string.cue_demo_loading_description);

        mDemoSubmitButton = view.findViewById(R.id.cue_demo_submit);
        // The button stays off until an animation run ends with a Uri present.
        mDemoSubmitButton.setEnabled(false);
        mDemoSubmitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // This is non-null here, because the button is only enabled when mTriggerUri is
                // set.
                mListener.onDemoLoadingFinished(mTriggerUri);
            }
        });
    }

    @Override
    protected void onCUEDataUpdate(@NonNull CUEData data) {
        // This assumes the fragment was created through newInstance. Otherwise getArguments()
        // returns null.
        int demoType = getArguments().getInt(BUNDLE_ARG_DEMO_TYPE);
        // The result comes back asynchronously through getImageUri() to mUriObserver, not as a
        // return value.
        mViewModel.requestImage(data, demoType);
    }

    private final @NonNull Observer<Uri> mUriObserver = new Observer<Uri>() {
        @Override
        public void onChanged(@Nullable Uri uri) {
            boolean hasUri = uri != null;

            // A null value clears the stored Uri but leaves the running animation alone.
            mTriggerUri = uri;

            if(hasUri) {
                // The current run is cancelled and set to play once over frames 120 to 180. Its
                // end then triggers the listener added in onViewCreated, which enables the button.
                mIconImage.cancelAnimation();
                mIconImage.setRepeatCount(0);
                mIconImage.setMinAndMaxFrame(120, 180);
                mIconImage.playAnimation();
            }
        }
    };

    /**
     * The host must implement this so SupportFragmentUtils can supply it on attach.
     */
    interface DemoLoadingListener {
        void onDemoLoadingFinished(@NonNull Uri triggerUri);
    }
}
