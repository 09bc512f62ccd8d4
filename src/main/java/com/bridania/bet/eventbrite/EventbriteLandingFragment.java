/*
 * Embeds the ticket flow in place of the login layout instead of launching an activity.
 * openTicketFlow fills EventbriteConfig with three event IDs, hides the login content and puts an
 * EventbriteFragment into R.id.container with this fragment as its target. EventbriteFragment
 * reports a logout by calling onActivityResult on that target; that path removes the embedded
 * fragment and shows the login content again. Any other result finishes the hosting activity when
 * a token is stored.
 */
package com.bridania.bet.eventbrite;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.bridania.bet.R;
import com.bridania.eventbrite.EventbriteConfig;
import com.bridania.eventbrite.EventbriteFragment;
import com.bridania.eventbrite.EventbritePreferences;
import com.bridania.eventbrite.EventbriteTicketActivity;
import com.bridania.master.util.ContextHelper;

import java.util.ArrayList;
import java.util.List;

public class EventbriteLandingFragment extends Fragment {

    /**
     * Holds the most recently created ticket fragment; a fresh one is made on every openTicketFlow
     * call.
     */
    EventbriteFragment eventbriteFragment;
    private LinearLayout contentLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.eventbrite_verify_account, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Hidden while the ticket fragment is shown and made visible again after a logout result.
        contentLayout = view.findViewById(R.id.content);

        EventbritePreferences preferences = new EventbritePreferences(ContextHelper.getApplicationContext());
        // A stored non-empty token opens the ticket flow at once, with no button press.
        if (preferences.getEventbriteUserToken() != null && !preferences.getEventbriteUserToken().isEmpty()) {
            openTicketFlow();
        }

        RelativeLayout loginButton = view.findViewById(R.id.login_btn);
        loginButton.setOnClickListener(v -> onClickLogin(v));
    }

    public void onClickLogin(View view) {
        openTicketFlow();
    }

    private void openTicketFlow() {
        List<String> eventIds = new ArrayList<>();
        eventIds.add("60145961189");
        eventIds.add("60643752095");
        eventIds.add("60955464435");

        EventbriteConfig.setTitle("My Tickets");
        EventbriteConfig.setEventbriteAppKey("YOUR_EVENTBRITE_APP_KEY_2");
        EventbriteConfig.setEventIds(eventIds);

        contentLayout.setVisibility(View.GONE);

        eventbriteFragment = new EventbriteFragment();

        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // This link is how EventbriteFragment.onLoggedOut reaches onActivityResult below; without
        // a target, its getTargetFragment call returns null.
        eventbriteFragment.setTargetFragment(this, EventbriteTicketActivity.EVENTBRITE_RESULT_CODE);
        // replace swaps out whatever is in the container, and with no addToBackStack, back does
        // not bring the login layout back.
        fragmentTransaction.replace(R.id.container, eventbriteFragment);
        fragmentTransaction.commit();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == EventbriteTicketActivity.EVENTBRITE_RESULT_CODE) {
            if (resultCode == EventbriteTicketActivity.LOGGED_OUT_RESPONSE_CODE) {
                FragmentManager fragmentManager = getFragmentManager();
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                // Removes whichever fragment currently sits in the container, which after
                // openTicketFlow is the embedded EventbriteFragment.
                fragmentTransaction.remove(fragmentManager.findFragmentById(R.id.container));
                fragmentTransaction.commit();
                contentLayout.setVisibility(View.VISIBLE);
                return;
            }

            // Any non-logout result finishes the host only if login left a non-empty token.
            EventbritePreferences preferences = new EventbritePreferences(ContextHelper.getApplicationContext());
            if (preferences.getEventbriteUserToken() != null && !preferences.getEventbriteUserToken().isEmpty()) {
                getActivity().finish();
            }
        }
    }

}
