package com.selrodor.live.fragments;

import android.Manifest;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.IntRange;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.airbnb.lottie.LottieAnimationView;
import com.selrodor.live.R;
import com.selrodor.live.utils.SupportFragmentUtils;

import java.util.Arrays;

/**
 * Fragment that displays a single onboarding page related to a device permission.
 */
public class OnboardingPageFragment extends Fragment {
    /**
     * Permissions described on the page
     */
    private static final String ARG_PERMISSIONS = "arg:perm";
    /**
     * Order of permission on the page. Non negative int value
     */
    private static final String ARG_POSITION = "arg:position";
    /**
     * Total amount of pages
     */
    private static final String ARG_PAGES = "arg:pages";
    /**
     * Null outside the attach/detach window.
     */
    private OnPageSubmitListener listener;

    /**
     * Create new instance of this class with all parameters including permissions
     *
     * @param permissions {@link #ARG_PERMISSIONS}
     * @param position    {@link #ARG_POSITION}
     * @param pages       {@link #ARG_PAGES}
     * @return {@link OnboardingPageFragment}
     */
    static OnboardingPageFragment newInstance(String[] permissions,
                                              @IntRange(from = 0L, to = 3L) int position,
                                              @IntRange(from = 2L, to = 4L) int pages) {
        // The capacity is only a size hint, and three keys are stored.
        final Bundle bundle = new Bundle(8);
        bundle.putStringArray(ARG_PERMISSIONS, permissions);
        bundle.putInt(ARG_POSITION, position);
        bundle.putInt(ARG_PAGES, pages);
        final OnboardingPageFragment fragment = new OnboardingPageFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Attach {@link #listener}
     *
     * @param context host context
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Resolved again on every attach so that a recreated host is picked up.
        listener = SupportFragmentUtils.getListener(this, OnPageSubmitListener.class);
    }

    /**
     * Drop {@link #listener}
     */
    @Override
    public void onDetach() {
        listener = null;
        super.onDetach();
    }

    /**
     * Init view with {@link R.layout#cue_fragment_onboarding_page}
     * {@inheritDoc}
     */
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.cue_fragment_onboarding_page,
                container, false);
    }

    /**
     * Configures view content and styles based on permissions set in {@link #ARG_PERMISSIONS}
     *
     * @param view               see {@link #onCreateView} result
     * @param savedInstanceState saved state of the fragment
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        final Bundle bundle = getArguments();

        // Expects the arguments set by newInstance.
        final String[] permissions = bundle.
                getStringArray(ARG_PERMISSIONS);

        // A null array is rejected before any view is configured.
        if (permissions == null)
            throw new IllegalArgumentException(ARG_PERMISSIONS + " shouldn't be null");

        LottieAnimationView image = view.findViewById(R.id.cue_onboarding_image);
        TextView title = view.findViewById(R.id.cue_onboarding_title);
        TextView description = view.findViewById(R.id.cue_onboarding_description);
        Button submit = view.findViewById(R.id.cue_onboarding_submit);

        //implement setup of content view and text
        //based on permission
        switch (permissions[0]) {
            // Camera and storage share the same page content.
            case Manifest.permission.CAMERA:
            case Manifest.permission.WRITE_EXTERNAL_STORAGE:
                image.setAnimation(R.raw.cue_onboard_camera);
                image.setBackgroundResource(R.color.cue_onboarding_image_background_camera);

                title.setText(R.string.cue_onboarding_title_camera);
                description.setText(R.string.cue_onboarding_description_camera);

                submit.setText(R.string.cue_onboarding_submit_camera);

                break;
            case Manifest.permission.RECORD_AUDIO:
                image.setAnimation(R.raw.cue_onboard_mic);
                image.setBackgroundResource(R.color.cue_onboarding_image_background_mic);

                title.setText(R.string.cue_onboarding_title_mic);
                description.setText(R.string.cue_onboarding_description_mic);

                submit.setText(R.string.cue_onboarding_submit_mic);
                break;
            case Manifest.permission.ACCESS_FINE_LOCATION:
                // Location uses a static drawable instead of an animation.
                image.setImageResource(R.drawable.cue_onboarding_locations);
                image.setBackgroundResource(R.color.cue_onboarding_image_background_location);

                title.setText(R.string.cue_onboarding_title_locations);
                description.setText(R.string.cue_onboarding_description_locations);

                submit.setText(R.string.cue_onboarding_submit_locations);
                break;
            default:
                // An unknown permission fails fast, and the whole array is listed to help diagnose
                // it.
                throw new IllegalArgumentException("Fail to find resources for permissions "
                        + Arrays.toString(permissions));
        }

        // A missing key reads as 0.
        final int position = bundle.getInt(ARG_POSITION);
        // The listener field is read at click time. The whole array is passed back, not only the
        // entry that chose the content.
        submit.setOnClickListener(subview -> listener.onPageSubmitClick(permissions,
                position));
    }

    /**
     * Found by SupportFragmentUtils.getListener when the fragment attaches.
     */
    interface OnPageSubmitListener {
        /**
         * Callback for submit button click inside this fragment
         *
         * @param permissions list of permissions from
         * @param position    index of a current fragment
         */
        void onPageSubmitClick(String permissions[], @IntRange(from = 0L) int position);
    }
}
