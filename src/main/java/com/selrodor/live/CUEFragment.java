/*
 * Container fragment that owns the CUEController and shows one child screen in
 * cue_fragment_container under a fixed tag. The first screen is the light show when terms and
 * permissions are in place, otherwise onboarding. The controller can later force onboarding
 * through requestPermissions, and accepted permissions start listening and return to the light
 * show. Tones from the shared trigger LiveData go first to a running tone screen, then to
 * CUEFragmentManager, whose returned fragment replaces the current child. Every screen swap adds a
 * launcher flag to the fragment's arguments.
 */
package com.selrodor.live;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.CallSuper;
import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;

import com.selrodor.live.fragments.BaseToneFragment;
import com.selrodor.live.fragments.CUELightShowFragment;
import com.selrodor.live.fragments.CUEOnboardingFragment;
import com.selrodor.live.model.CUETone;
import com.selrodor.live.model.CUETriggerable;
import com.selrodor.live.utils.LiveDataUtils;
import com.selrodor.live.utils.SupportFragmentUtils;
import com.selrodor.live.utils.media.PermissionManager;
import com.selrodor.live.viewmodel.CUEDataViewModel;
import com.selrodor.live.viewmodel.CUEToneViewModel;
import com.selrodor.live.viewmodel.CUEViewModelFactory;

@Keep
public class CUEFragment extends Fragment implements CUEControllerHolder, CUEPermissionController {
    private static final String TAG = CUEFragment.class.getSimpleName();
    private static final boolean DEBUG = false;

    /**
     * Every child is added under this tag, so a lookup by it finds the screen currently shown.
     */
    private static final String MAIN_FRAGMENT_TAG = "cue-main";

    private CUEController mCUEController;

    private CUEFragmentManager mCUEFragmentManager;

    private final Observer<CUETone> mToneObserver = new Observer<CUETone>() {
        @Override
        public void onChanged(@Nullable CUETone cueTone) {
            if (cueTone != null) {
                triggerTone(cueTone);
            }
        }
    };

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        //Prepare fragment manager
        FragmentActivity owner = requireActivity();
        // Needs the activity as lifecycle owner and ViewModel scope. A new controller is made each
        // time this callback runs.
        mCUEController = new CUEController(owner, this);
        // Uses the child manager, so tone routing sees the screens shown inside this fragment.
        mCUEFragmentManager = new CUEFragmentManager(getChildFragmentManager(), MAIN_FRAGMENT_TAG);

        //Observe events
        CUEDataViewModel dataViewModel = ViewModelProviders.of(owner).get(CUEDataViewModel.class);

        // Observed with the activity as lifecycle owner. Tones can therefore arrive while this
        // fragment is detached, which triggerTone's isAdded check handles.
        LiveDataUtils.reObserve(
                ViewModelProviders.of(
                        owner,
                        new CUEViewModelFactory(dataViewModel)
                ).get(CUEToneViewModel.class).getTrigger(),
                owner,
                mToneObserver
        );
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.cue_fragment_main, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The first screen is not put on the back stack.
        PermissionManager permissionManager = PermissionManager.create(requireContext());
        if (permissionManager.hasAcceptedTerms() && permissionManager.hasPermissions()) {
            switchFragment(CUELightShowFragment.newInstance(), false);
        } else {
            switchFragment(CUEOnboardingFragment.newInstance(), false);
        }
    }

    @Override
    public void requestPermissions(@NonNull String[] permissions) {
        Fragment fragment = getChildFragmentManager().findFragmentByTag(MAIN_FRAGMENT_TAG);
        // Already on onboarding: nothing changes. Otherwise the shown screen is replaced without a
        // back-stack entry.
        if (fragment instanceof CUEOnboardingFragment) return;

        switchFragment(CUEOnboardingFragment.newInstance(), false);
    }

    @CallSuper
    @Override
    public void onPermissionsAccepted() {
        // Moves to the light show only if listening actually started, which needs record-audio
        // permission and a ready engine.
        if (mCUEController.startListening()) {
            onEngineReady();
        }
    }

    public void onEngineReady() {
        switchFragment(CUELightShowFragment.newInstance());
    }

    /**
     * Returns true when the tone is consumed without a screen change. That happens for a
     * non-forced tone while the top child is a BaseToneFragment reporting that it is running.
     * Forced tones always go on to CUEFragmentManager.
     */
    protected boolean dispatchTriggerTone(@NonNull CUETone cueTone) {
        if (cueTone.isForced()) return false;

        Fragment topFragment = getChildFragmentManager().findFragmentByTag(MAIN_FRAGMENT_TAG);
        if (topFragment instanceof BaseToneFragment) {
            return ((BaseToneFragment) topFragment).isRunning();
        } else {
            return false;
        }
    }

    private void triggerTone(@NonNull CUETone cueTone) {
        // The child lookups and fragment transactions need this fragment attached. Tones that
        // arrive while it is detached are dropped.
        if (!isAdded()) return;

        if (dispatchTriggerTone(cueTone)) return;

        Fragment fragment = mCUEFragmentManager.triggerTone(cueTone);
        if (fragment != null) {
            // Selfie-cam, UPN and trivia screens go on the back stack, so back returns to the
            // previous screen. Other types replace it with no back entry.
            switchFragment(
                    fragment,
                    cueTone.getType() == CUETriggerable.TYPE_SELFIECAM ||
                            cueTone.getType() == CUETriggerable.TYPE_UPN ||
                            cueTone.getType() == CUETriggerable.TYPE_TRIVIA
            );
        }
    }

    public void switchFragment(@NonNull Fragment fragment) {
        switchFragment(fragment, false);
    }

    public void switchFragment(@NonNull Fragment fragment, boolean addToBackStack) {
        // Existing arguments are kept and the flag is added to them; a fragment with no arguments
        // gets a new one-slot Bundle.
        Bundle arguments = fragment.getArguments();
        if (arguments == null) {
            arguments = new Bundle(1);
        }
        arguments.putBoolean("cue_launcher", true);
        fragment.setArguments(arguments);

        SupportFragmentUtils.replaceFragment(
                getChildFragmentManager(),
                R.id.cue_fragment_container,
                fragment,
                MAIN_FRAGMENT_TAG,
                addToBackStack
        );
    }

    @Override
    public void startToneListening() {
        mCUEController.startListening();
    }

    @Override
    public void stopToneListening() {
        mCUEController.stopListening();
    }
}
