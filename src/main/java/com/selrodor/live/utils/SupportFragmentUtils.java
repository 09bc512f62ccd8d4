package com.selrodor.live.utils;

import android.content.Context;
import android.content.pm.PackageManager;

import androidx.annotation.IdRes;
import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.selrodor.live.fragments.BackPressHandler;

import java.util.ArrayList;
import java.util.List;

/**
 * Fragment utilities for the support library
 */
@Keep
public class SupportFragmentUtils {

    /**
     * Holds only static helpers and is never instantiated.
     */
    private SupportFragmentUtils() { }

    /**
     * ActionBar visibility configuration
     *
     * @param isVisible true - visible, false - invisible
     */
    @Keep
    public static void setActionBarVisible(@NonNull Fragment self, boolean isVisible) {
        // A detached fragment has no activity, so the cast below would fail.
        if (!self.isAdded()) {
            return;
        }

        // The host must be an AppCompatActivity. Any other host throws ClassCastException here.
        ActionBar actionBar = ((AppCompatActivity)self.getActivity()).getSupportActionBar();

        if (actionBar != null) {
            if (isVisible) {
                actionBar.show();
            } else {
                actionBar.hide();
            }
        }
    }

    /**
     * Collect permissions, required but not yet granted
     *
     * @param self calling [Context]
     * @param requiredPermissions list of permissions
     * @return null if all required permissions are granted.
     * Otherwise, list of permissions to request
     */
    @Nullable
    @Keep
    public static String[] checkPermissions(@NonNull Context self,
                                            @NonNull String[] requiredPermissions) {

        // Capacity covers the case where no permission is granted.
        List<String> result = new ArrayList<>(requiredPermissions.length);

        for (String permission : requiredPermissions) {
            if (self.checkCallingOrSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                result.add(permission);
            }
        }

        // Callers get null rather than an empty array when nothing is left to request.
        if (result.isEmpty()) {
            return null;
        } else {
            String[] permissionsToRequest = new String[result.size()];
            result.toArray(permissionsToRequest);

            return permissionsToRequest;
        }
    }

    /**
     * Replace fragment into 'containerId' container view
     *
     * @param containerId parent container id
     * @param newFragment fragment to set
     * @param tag         fragment tag
     * @param addToStack  should add to back stack or not
     */
    @Keep
    public static void replaceFragment(@NonNull FragmentManager fragmentManager,
                                       @IdRes int containerId,
                                       @NonNull Fragment newFragment,
                                       @Nullable String tag,
                                       boolean addToStack) {

        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.replace(containerId, newFragment, tag);

        if (addToStack) {
            // The tag also names the back stack entry, so the entry can be popped by name. A null
            // tag gives an unnamed entry.
            transaction.addToBackStack(tag);
        }

        // Allowing state loss lets the replace run even after the state is saved. The change may
        // be lost if the activity is recreated.
        transaction.commitAllowingStateLoss();
    }

    /**
     * Search for nested fragments. If [BackPressHandler] is found, call it's [onBackPressed].
     * Otherwise, just call [fragmentManager.popBackStackImmediate] which will
     * work for last backstack entry only.
     *
     * @param fragmentManager parent [FragmentManager]
     * @return 'true' if fragment backstack has been managed,
     * false - otherwise (backstack is empty)).
     */
    @Keep
    public static boolean handleBackPress(@NonNull FragmentManager fragmentManager) {
        // Only visible fragments are checked. The first one that handles the press ends the
        // search.
        for (Fragment it : fragmentManager.getFragments()) {
            if (it.isVisible()) {
                FragmentManager childFragmentManager = it.getChildFragmentManager();
                // Search for nested backstacks
                if (childFragmentManager.getFragments().size() > 0) {
                    // Only the most recently added child is asked. Earlier children never see the
                    // press.
                    Fragment last = childFragmentManager
                            .getFragments().get(childFragmentManager.getFragments().size() - 1);

                    // A handler that returns false falls through to popping the child back stack.
                    if (last instanceof BackPressHandler && ((BackPressHandler) last).onBackPressed()) {
                        return true;
                    }
                }
                // Pop backstack
                if (childFragmentManager.getBackStackEntryCount() > 0) {
                    // The pop runs at once, so the back stack has already changed by the time true
                    // is returned. The top-level back stack is left to the caller when this
                    // returns false.
                    childFragmentManager.popBackStackImmediate();
                    return true;
                }
            }
        }

        // Reached when no visible fragment handled the press and no child back stack had entries.
        return false;
    }

    /**
     * Search for listener in hierarchy.
     *
     * @param self fragment context
     * @param interfaceClass interface to implement
     * @param <T> listener type
     * @return implemented listener
     * @throws RuntimeException if no implementation is found
     */
    @NonNull
    @Keep
    public static <T> T getListener(@NonNull Fragment self,
                                    @NonNull Class<T> interfaceClass) {

        T result = getOptionalListener(self, interfaceClass);
        if (result == null) {
            throw new RuntimeException("Activity must implement the interface");
        }

        return result;
    }

    /**
     * Optionally search for listener in hierarchy.
     *
     * @param interfaceClass interface to implement
     * @param <T> listener type
     * @return implemented listener or null if not found
     */
    @Nullable
    @Keep
    @SuppressWarnings("unchecked")
    public static <T> T getOptionalListener(@NonNull Fragment self,
                                            @NonNull Class<T> interfaceClass) {

        // The parent fragment is checked first, so a nested fragment gets its parent even if the
        // activity also implements the interface.
        if (self.getParentFragment() != null && interfaceClass.isInstance(self.getParentFragment())) {
            return (T) self.getParentFragment();
        } else if (interfaceClass.isInstance(self.requireActivity())) {
            // requireActivity throws IllegalStateException when the fragment is detached, so this
            // must be called while it is attached.
            return (T) self.requireActivity();
        }

        return null;
    }
}
