/*
 * Decides between the login WebView and the ticket list and swaps them in its content frame. At
 * start it shows saved tickets only when a token exists and the device is offline; otherwise it
 * opens the authorize page. Between onStart and onStop it listens on the default EventBus. A login
 * shows the tickets, a logout request from the list loads the logout page, and a finished logout
 * ends the activity with LOGGED_OUT_RESPONSE_CODE.
 */
package com.bridania.eventbrite;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class EventbriteTicketActivity extends AppCompatActivity {

    public static final int EVENTBRITE_RESULT_CODE = 11;
    /**
     * Result code handed to the caller once the user has logged out.
     */
    public static final int LOGGED_OUT_RESPONSE_CODE = 12;

    public static final String EVENTBRITE_LOGOUT = "https://www.eventbrite.com/logout";
    /**
     * response_type=token asks for the implicit grant, so the token comes back inside the redirect
     * URL that the login fragment inspects.
     */
    public static final String EVENTBRITE_OAUTH = "https://www.eventbrite.com/oauth/authorize?response_type=token&client_id=";

    private EventbriteLoginWebviewFragment loginFragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.eventbrite_landing_layout);
        setTitle(EventbriteConfig.getTitle());

        EventbritePreferences prefs = new EventbritePreferences(this.getApplicationContext());
        String userToken = prefs.getEventbriteUserToken();

        // If there's no internet but we have already logged in, show tickets from the database
        if (userToken != null && !Utils.hasNetwork(this)) {
            showTickets();
        } else {
            showLoginWebview();
        }
    }

    public void showLoginWebview() {
        FragmentManager fragMan = getSupportFragmentManager();
        FragmentTransaction fragTrans = fragMan.beginTransaction();

        // The app key is appended as client_id, followed by the redirect URI the service sends the
        // page to after login.
        loginFragment = EventbriteLoginWebviewFragment.newInstance(EVENTBRITE_OAUTH + EventbriteConfig.getEventbriteAppKey() + "&redirect_uri=www.oauth-redirect.example");
        fragTrans.replace(R.id.content_frame, loginFragment);
        fragTrans.commit();
    }

    public void showTickets() {
        FragmentManager fragMan = getSupportFragmentManager();
        FragmentTransaction fragTrans = fragMan.beginTransaction();
        fragTrans.replace(R.id.content_frame, new EventbriteTicketsFragment());

        fragMan = getSupportFragmentManager();
        fragMan.popBackStack();

        // loginFragment is set only when this activity instance opened the login page, so an
        // offline start skips the removal.
        if (loginFragment != null) {
            fragTrans.remove(loginFragment);

            FragmentManager supportFragmentManager = getSupportFragmentManager();
            supportFragmentManager.popBackStack();
        }

        fragTrans.commit();
    }

    public void onClickLogout(View view) {
        FragmentManager fragMan = getSupportFragmentManager();
        FragmentTransaction fragTrans = fragMan.beginTransaction();
        // The logout page reuses the login fragment, whose /login/ check completes the logout once
        // the service redirects.
        fragTrans.replace(R.id.content_frame, EventbriteLoginWebviewFragment.newInstance(EVENTBRITE_LOGOUT));

        fragTrans.commit();
        // Reset so the shipped-tickets warning appears again after the next login.
        new EventbritePreferences(this.getApplicationContext()).saveEventbriteShownWarningDialog(false);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLoggedIn(EventbriteLoginWebviewFragment.LoginEvent event) {
        showTickets();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLoggedOut(EventbriteLoginWebviewFragment.LogoutEvent event) {
        setResult(LOGGED_OUT_RESPONSE_CODE);
        finish();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onClickLoggedOut(EventbriteTicketsFragment.OnClickLogoutEvent event) {
        // The view argument is never read, so null is passed.
        onClickLogout(null);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Events posted while the activity is stopped are not delivered to it.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }
}
