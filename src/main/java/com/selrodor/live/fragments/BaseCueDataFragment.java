package com.selrodor.live.fragments;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.CallSuper;
import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;

import com.selrodor.live.R;
import com.selrodor.live.model.CUEData;
import com.selrodor.live.utils.LiveDataUtils;
import com.selrodor.live.viewmodel.CUEDataViewModel;
import com.google.android.material.snackbar.BaseTransientBottomBar;
import com.google.android.material.snackbar.Snackbar;

/**
 * Fragment that could display current data from {@link CUEDataViewModel}
 * and handle user navigation back
 */
public abstract class BaseCueDataFragment extends Fragment implements BackPressHandler {

    /**
     * Used only as a log tag, and DEBUG is a compile-time constant for gating debug output.
     */
    private static final String TAG = "CUEDataFragment";
    private static final boolean DEBUG = false;

    public static final String BUNDLE_ARG_CUE_LAUNCHER = "cue_launcher";

    @NonNull
    private final Observer<Boolean> mDownloadDataObserver = LiveDataUtils.createDumbObserver();
    @NonNull
    private final Observer<CUEData> mCueDataObserver = cueData -> {
        // A null value counts as a failed load and shows the generic error instead of calling
        // onCUEDataUpdate.
        if (cueData != null) {
            BaseCueDataFragment.this.onCUEDataUpdate(cueData);
        } else {
            BaseCueDataFragment.this.displayGenericErrorMessage();
        }
    };
    private AppCompatActivity mActivity;
    private int mRequestedOrientation;

    /**
     * Upcast activity to {@link AppCompatActivity} class on attach
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Throws ClassCastException if the host is not an AppCompatActivity.
        mActivity = (AppCompatActivity) context;
        //lock to portrait mode
        mRequestedOrientation = mActivity.getRequestedOrientation();
        mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    /**
     * Restoring requested orientation saved during {@link #onAttach(Context)} lifecycle
     */
    @Override
    public void onDetach() {
        // Must run before mActivity is cleared. mActivity is non-null only between onAttach and
        // onDetach.
        mActivity.setRequestedOrientation(mRequestedOrientation);

        //super call as last
        mActivity = null;
        super.onDetach();
    }

    /**
     * Start observing {@link CUEDataViewModel#getCueData()} and
     * {@link CUEDataViewModel#getSelectionResult()}
     * {@inheritDoc}
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Scoped to the activity, so every fragment in the same activity shares one
        // CUEDataViewModel.
        CUEDataViewModel viewModel = ViewModelProviders.of(requireActivity())
                .get(CUEDataViewModel.class);
        // Bound to the view lifecycle, so observation stops when the view is destroyed and
        // restarts for a recreated view.
        LiveDataUtils.reObserve(viewModel.getSelectionResult(),
                getViewLifecycleOwner(), mDownloadDataObserver);
        LiveDataUtils.reObserve(viewModel.getCueData(),
                getViewLifecycleOwner(), mCueDataObserver);
    }

    /**
     * Initialize toolbar the first
     */
    @CallSuper
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initToolbar(view);
    }

    /**
     * Update action bar title
     */
    @Override
    public void onResume() {
        super.onResume();
        // onResume always falls between onAttach and onDetach, so mActivity is set here.
        ActionBar actionBar = mActivity.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(getTitle());
        }
    }

    @StringRes
    protected int getTitle() {
        return R.string.cue_app_name;
    }

    /**
     * Initialize toolbar. If {@link #BUNDLE_ARG_CUE_LAUNCHER} in arguments is not true,
     * the toolbar is hidden.
     *
     * @param view view to search toolbar in
     */
    protected void initToolbar(@NonNull View view) {
        Toolbar toolbar = view.findViewById(R.id.toolbar);
        // Set before the launcher check, so even a toolbar that is then hidden becomes the support
        // action bar.
        mActivity.setSupportActionBar(toolbar);

        if (!hasCueLauncher()) {
            if (toolbar != null) {
                toolbar.setVisibility(View.GONE);
            }
            return;
        }

        // Read back after setSupportActionBar, so it reflects this layout's toolbar.
        ActionBar actionBar = mActivity.getSupportActionBar();
        if (actionBar != null) {
            prepareActionBar(actionBar);
        }

    }

    /**
     * Called when {@link #BUNDLE_ARG_CUE_LAUNCHER} is set to true
     * and action bar should be initialized for user
     *
     * @param actionBar support action bar of the activity
     */
    @CallSuper
    protected void prepareActionBar(@NonNull ActionBar actionBar) {
        //configure drawer menu
        actionBar.setDisplayHomeAsUpEnabled(true);//show menu button
        actionBar.setDisplayShowTitleEnabled(false);//hide title in action bar
        actionBar.setHomeAsUpIndicator(R.drawable.cue_menu);
    }

    protected boolean hasCueLauncher() {
        Bundle bundle = getArguments();
        // Missing arguments or a missing key both mean false, which hides the toolbar.
        return bundle != null && bundle.getBoolean(BUNDLE_ARG_CUE_LAUNCHER, false);
    }

    /**
     * Called when {@link #mCueDataObserver} returns not null value.
     *
     * @param cueData not null {@link CUEData}
     */
    protected void onCUEDataUpdate(@NonNull CUEData cueData) {
        //no-op
    }

    /**
     * Display arbitrary error message
     *
     * @param message message to display
     */
    @MainThread
    protected void displayErrorMessage(@NonNull String message) {
        View view = getView();
        // There is no view before onCreateView or after onDestroyView, and then the message is
        // dropped.
        if (view == null) {
            return;
        }
        Snackbar.make(view,
                message,
                BaseTransientBottomBar.LENGTH_SHORT)
                .show();
    }

    /**
     * Display generic error message for {@link BaseCueDataFragment#mCueDataObserver}
     */
    @MainThread
    protected void displayGenericErrorMessage() {
        displayErrorMessage(getString(R.string.cue_generic_error_message));
    }

    @Override
    public boolean onBackPressed() {
        // False means the press is not consumed and default back handling continues.
        return false;
    }

}
