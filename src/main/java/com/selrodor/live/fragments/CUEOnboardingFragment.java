/*
 * Shows onboarding pages for invitation, terms and permissions, or skips directly to
 * onPermissionsAccepted when nothing is needed. Page 0 is the invitation; each later page covers
 * one permission group. A page's submit calls requestPermissions with the page's reported position
 * as request code, and onRequestPermissionsResult uses that code either to move to the next group
 * page or to finish through the activity's CUEPermissionController.
 */
package com.selrodor.live.fragments;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.selrodor.live.CUEPermissionController;
import com.selrodor.live.R;
import com.selrodor.live.utils.SupportFragmentUtils;
import com.selrodor.live.utils.media.PermissionManager;

/**
 * Onboarding Screen to request permissions and accept terms.
 */
@Keep
public class CUEOnboardingFragment extends Fragment implements CUEInvitationFragment.InvitationListener, OnboardingPageFragment.OnPageSubmitListener {
    private PagerAdapter mPageAdapter;
    private ViewPager mViewPager;
    private CUEPermissionController mListener;

    @Keep
    public static CUEOnboardingFragment newInstance() {
        return new CUEOnboardingFragment();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The listener comes from the host through SupportFragmentUtils and is needed in
        // onViewCreated and in the permission callbacks.
        mListener = SupportFragmentUtils.getListener(this, CUEPermissionController.class);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.cue_fragment_onboarding, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mViewPager = view.findViewById(R.id.cue_onboarding_pager);

        String[] allowedPermissions = SupportFragmentUtils.checkPermissions(requireContext(), PermissionManager.requiredPermissions);
        // Onboarding shows when checkPermissions returns non-null or the terms are not yet
        // accepted, and only if at least one permission group exists.
        boolean showOnboarding = allowedPermissions != null;
        // Terms not accepted yet: always show the onboarding pages
        if (!PermissionManager.create(requireContext()).hasAcceptedTerms()) {
            showOnboarding = true;
        }

        String[][] permissionGrups = PermissionManager.groupsFor(allowedPermissions);
        if (showOnboarding && permissionGrups.length > 0) {
            mPageAdapter = new OnboardingPagerAdapter(getChildFragmentManager(), permissionGrups);

            mViewPager.setAdapter(mPageAdapter);
        } else {
            // When no pages are needed, onboarding finishes at once, and mPageAdapter stays unset.
            mListener.onPermissionsAccepted();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Only the first result is checked, and a denial leaves the pager on the same page.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // The request code is treated as a group index, one less than its page. With three
            // groups there are four pages: code 0 moves to page 2, and code 2 equals the last page
            // index 3 minus 1, so it finishes.
            if (requestCode + 1 == mPageAdapter.getCount() - 1) {
                mListener.onPermissionsAccepted();
            } else {
                mViewPager.setCurrentItem(requestCode + 2, true);
            }
        }
    }

    @Override
    public void onPageSubmitClick(String[] permissions, int position) {
        final int requestCode = position;
        requestPermissions(permissions, requestCode);
    }

    @Override
    public void onInvitationSubmitClick() {
        // After the invitation, the pager moves to the first permission group page.
        mViewPager.setCurrentItem(1, true);
    }


    final class OnboardingPagerAdapter extends FragmentStatePagerAdapter {
        @Nullable
        private final String[][] permissionGroups;

        OnboardingPagerAdapter(@NonNull FragmentManager fm, @Nullable String[][] permissionGroups) {
            super(fm);
            this.permissionGroups = permissionGroups;
        }

        @Override
        public Fragment getItem(int position) {
            if (position == 0) {
                return CUEInvitationFragment.newInstance();
            } else {
                // Permission pages sit one position after their group index, and each page
                // receives the total page count.
                return OnboardingPageFragment.newInstance(
                        permissionGroups[position - 1],
                        position - 1,
                        permissionGroups.length + 1);
            }
        }

        @Override
        public int getCount() {
            if (permissionGroups != null) {
                // One extra page holds the invitation; with no groups, only the invitation page
                // exists.
                return permissionGroups.length + 1;
            }
            return 1;
        }
    }
}
