/*
 * Hosts the Eventbrite login web view and the tickets view in a child container and switches
 * between them on EventBus events. onViewCreated shows tickets from a saved token only when there
 * is no network; otherwise it opens the OAuth login page built from EventbriteConfig's app key.
 * Because registration happens in onStart and removal in onStop, events are handled only while the
 * fragment is started. A logout is passed to the target fragment's onActivityResult with
 * LOGGED_OUT_RESPONSE_CODE, so callers must set a target fragment, as EventbriteLandingFragment
 * does.
 */
package com.bridania.eventbrite;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class EventbriteFragment extends Fragment {

    public static final String EVENTBRITE_LOGOUT = "https://www.eventbrite.com/logout";
    /**
     * Ends at client_id so showLoginWebview can append the app key and the redirect parameter.
     */
    public static final String EVENTBRITE_OAUTH = "https://www.eventbrite.com/oauth/authorize?response_type=token&client_id=";

    private EventbriteLoginWebviewFragment loginWebviewFragment;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.eventbrite_landing_layout, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        EventbritePreferences preferences = new EventbritePreferences(getContext());

        // Only use local Eventbrite token if we don't have a network connection
        if (preferences.getEventbriteUserToken() != null && !Utils.hasNetwork(getContext())) {
            showTickets();
        } else {
            showLoginWebview();
        }
    }

    public void showLoginWebview() {
        FragmentManager fragmentManager = getChildFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // The reference is kept so showTickets can remove this login fragment explicitly.
        loginWebviewFragment = EventbriteLoginWebviewFragment.newInstance(EVENTBRITE_OAUTH +
                EventbriteConfig.getEventbriteAppKey() + "&redirect_uri=www.app-vendor.example");
        fragmentTransaction.replace(R.id.content_frame, loginWebviewFragment);
        fragmentTransaction.commit();
    }

    public void showTickets() {
        FragmentManager fragmentManager = getChildFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.content_frame, new EventbriteTicketsFragment());
        //Remove webview from backstack & fragmentmanager
        fragmentManager.popBackStack();
        if (loginWebviewFragment != null) {
            fragmentTransaction.remove(loginWebviewFragment);
            fragmentManager.popBackStack();
        }
        fragmentTransaction.commit();
    }

    public void onClickLogout() {
        FragmentManager fragmentManager = getChildFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // Logout reuses the login web view, pointed at the logout page, and clears the saved
        // shown-warning-dialog flag.
        fragmentTransaction.replace(R.id.content_frame, EventbriteLoginWebviewFragment.newInstance(EVENTBRITE_LOGOUT));
        fragmentTransaction.commit();
        EventbritePreferences prefs = new EventbritePreferences(getContext());
        prefs.saveEventbriteShownWarningDialog(false);
    }

    /**
     * MAIN thread mode delivers the event on the main thread whatever thread posted it, so the
     * fragment transactions in showTickets run there.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLoggedIn(EventbriteLoginWebviewFragment.LoginEvent event) {
        showTickets();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLoggedOut(EventbriteLoginWebviewFragment.LogoutEvent event) {
        Intent intent = new Intent();
        // Passes an empty Intent with the logged-out code and this fragment's request code, which
        // EventbriteLandingFragment uses to remove this fragment.
        getTargetFragment().onActivityResult(getTargetRequestCode(), EventbriteTicketActivity.LOGGED_OUT_RESPONSE_CODE, intent);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onClickLoggedOut(EventbriteTicketsFragment.OnClickLogoutEvent event) {
        onClickLogout();
    }

    @Override
    public void onStart() {
        super.onStart();
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        // Unregistered before super.onStop so no event reaches the fragment once it is stopped.
        EventBus.getDefault().unregister(this);
        super.onStop();
    }
}
