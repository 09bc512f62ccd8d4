/*
 * Launcher screen that routes each button tap either to a separate activity (the scavenger hunt
 * and the standalone ticket screen) or to a fragment shown in launcher_container. The onClick
 * methods take a View, so they are reached through click bindings in the layout. Every fragment
 * goes through show, which swaps out the container's current fragment and records the change on
 * the back stack.
 */
package com.bridania.bet;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.bridania.bet.eventbrite.BetEventbriteFragment;
import com.bridania.bet.eventbrite.EventbriteLandingActivity;
import com.bridania.bet.eventbrite.EventbriteLandingFragment;
import com.bridania.master.base.BaseActivity;

/**
 * The app's start screen: a button for each part of the app, and a container for the parts that
 * are fragments.
 */
public class LauncherActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.launcher_activity);
    }

    public void onClickScavengerHunt(View view) {
        startActivity(ScavengerHuntActivity.createIntent(this));
    }

    public void onClickFestMenu(View view) {
        show(new FestMenuFragment());
    }

    public void onClickTickets(View view) {
        startActivity(new Intent(this, EventbriteLandingActivity.class));
    }

    public void onClickTicketsEmbedded(View view) {
        show(new EventbriteLandingFragment());
    }

    public void onClickFanFestRegistration(View view) {
        show(BetEventbriteFragment.newInstance(null));
    }

    /**
     * Back pops the transaction added here and restores the previous fragment, or the empty
     * container. Because this is replace, each new fragment takes the place of whatever the
     * container held.
     */
    private void show(Fragment fragment) {
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.launcher_container, fragment)
                .addToBackStack(null)
                .commit();
    }
}
