/*
 * Landing screen that opens the ticket activity, skipping the login button when a non-empty
 * Eventbrite user token is already stored. openTickets writes a title, app key and one event ID
 * into the static EventbriteConfig, then starts EventbriteTicketActivity for a result. When that
 * activity returns, this screen closes if a token is now stored, unless the result reported a
 * logout.
 */
package com.bridania.bet.eventbrite;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.Nullable;

import com.bridania.bet.R;
import com.bridania.eventbrite.EventbriteConfig;
import com.bridania.eventbrite.EventbritePreferences;
import com.bridania.eventbrite.EventbriteTicketActivity;
import com.bridania.master.base.BaseActivity;

import java.util.ArrayList;
import java.util.List;

public class EventbriteLandingActivity extends BaseActivity {

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.eventbrite_verify_account);
        setTitle("Tickets");

        EventbritePreferences preferences = new EventbritePreferences(getApplicationContext());
        // A null token and an empty token both count as logged out, so the login layout stays
        // visible.
        if (preferences.getEventbriteUserToken() != null && !preferences.getEventbriteUserToken().isEmpty()) {
            openTickets();
        }
    }

    public void onClickLogin(View view) {
        openTickets();
    }

    private void openTickets() {
        List<String> eventIds = new ArrayList<>();
        eventIds.add("57733845486");

        // EventbriteConfig is process-wide static state that EventbriteLandingFragment also
        // overwrites with other values, so it is set again right before each launch.
        EventbriteConfig.setTitle("TICKETS");
        EventbriteConfig.setEventbriteAppKey("YOUR_EVENTBRITE_APP_KEY");
        EventbriteConfig.setEventIds(eventIds);

        Intent eventbriteIntent = new Intent(this, EventbriteTicketActivity.class);
        startActivityForResult(eventbriteIntent, EventbriteTicketActivity.EVENTBRITE_RESULT_CODE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A logout result keeps this screen open so the user can log in again; any other result
        // closes it only when a token was saved.
        if (requestCode == EventbriteTicketActivity.EVENTBRITE_RESULT_CODE && resultCode != EventbriteTicketActivity.LOGGED_OUT_RESPONSE_CODE) {
            EventbritePreferences preferences = new EventbritePreferences(getApplicationContext());
            if (preferences.getEventbriteUserToken() != null && !preferences.getEventbriteUserToken().isEmpty()) {
                finish();
            }
        }
    }

}
