/*
 * Tests the ticket flow as its own activity: EventbriteLandingActivity starts
 * EventbriteTicketActivity for a result, and each test starts that activity itself with the
 * recorded intent. Login, ticket list, QR code and logout run against the stub server, while two
 * tests cut the network, by clearing the active network or stopping the server, and expect tickets
 * already saved in the database. Every activity started is torn down after each test, and the
 * server is started before each.
 */
package com.bridania.eventbrite;

import static com.bridania.bet.Waits.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.bridania.bet.LocalServers;
import com.bridania.bet.eventbrite.EventbriteLandingActivity;
import com.bridania.eventbrite.database.EventbriteDatabase;
import com.bridania.eventbrite.models.EventbriteTicket;

import io.reactivex.schedulers.Schedulers;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The ticket flow as an activity, from EventbriteLandingActivity. */
@RunWith(RobolectricTestRunner.class)
public class EventbriteTicketActivityTest {

    /**
     * Access token sent in login URLs; the embedded-flow tests reuse it.
     */
    static final String TOKEN = "festival-fan-token";

    /**
     * Filled by start, so stopActivities can destroy each activity.
     */
    private final List<ActivityController<?>> controllers = new ArrayList<>();

    /**
     * Owner/class pairs sorted so checks don't depend on list order; a null adapter gives an empty
     * list.
     */
    static List<String> owners(ListView list) {
        List<String> owners = new ArrayList<>();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            EventbriteTicket ticket = (EventbriteTicket) adapter.getItem(i);
            owners.add(ticket.getOwnerName() + "/" + ticket.getTicketClass());
        }
        Collections.sort(owners);
        return owners;
    }

    /** The page the web view shows reaches its WebViewClient, as the browser would report it. */
    static void pageFinished(WebView webView, String url) {
        // Robolectric web views load nothing, so the client callback is called directly.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, url);
    }

    /** A ticket saved by an earlier visit: Ana Lima's General Admission. */
    private static void storeTicket(Context context) {
        EventbriteTicket stored = new EventbriteTicket();
        stored.setOwnerName("Ana Lima");
        stored.setTicketClass("General Admission");
        stored.setEventName("Bridania Fest");
        stored.setEventId(57733845486L);
        stored.setBarcode("577338454860001");
        // Blocks until the insert on the io scheduler finishes, so the ticket is saved before any
        // activity starts.
        EventbriteDatabase.getDatabase(context).eventbriteTicketDao()
                .insertAll(List.of(stored)).subscribeOn(Schedulers.io()).blockingAwait();
    }

    private <T extends android.app.Activity> T start(Class<T> type, Intent intent) {
        // setup takes the activity through create, start, resume and visible.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        controllers.add(controller);
        return controller.get();
    }

    @Before
    public void startServer() throws Exception {
        LocalServers.start();
    }

    @After
    public void stopActivities() {
        // Runs even when a test fails, so no activity outlives its test.
        for (ActivityController<?> controller : controllers) {
            controller.pause().stop().destroy();
        }
    }

    @Test
    public void loginListsTicketsShowsQrAndLogsOut() throws Exception {
        EventbriteLandingActivity landing = start(EventbriteLandingActivity.class, null);
        landing.findViewById(com.bridania.bet.R.id.login_btn).performClick();
        // The login button only records a start for result, so the test starts the ticket activity
        // with that intent.
        Intent ticketsIntent = shadowOf(landing).getNextStartedActivityForResult().intent;
        EventbriteTicketActivity activity = start(EventbriteTicketActivity.class, ticketsIntent);

        WebView login = activity.findViewById(R.id.eventbrite_webview);
        // The first page is the OAuth URL built from the app key placeholder and the redirect
        // host.
        assertEquals(EventbriteTicketActivity.EVENTBRITE_OAUTH
                        + "YOUR_EVENTBRITE_APP_KEY&redirect_uri=www.oauth-redirect.example",
                shadowOf(login).getLastLoadedUrl());
        pageFinished(login, "https://www.oauth-redirect.example/#access_token=" + TOKEN);

        waitFor(() -> activity.findViewById(R.id.tickets_list) != null
                && ((ListView) activity.findViewById(R.id.tickets_list)).getAdapter() != null);
        ListView list = activity.findViewById(R.id.tickets_list);
        assertEquals(List.of("Ana Lima/General Admission", "Ben Okafor/VIP"), owners(list));
        // The first listing shows a one-time warning and records in preferences that it was shown.
        AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.eventbrite_shipped_tickets_warning),
                shadowOf(warning).getMessage().toString());
        assertTrue(new EventbritePreferences(activity).hasShownEventbriteWarningDialog());

        // Tapping row 0 adds an info fragment, tagged INFO, to the tickets fragment's child
        // manager.
        list.performItemClick(null, 0, list.getAdapter().getItemId(0));
        Fragment tickets = activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        // Lets the child fragment transaction commit before looking it up.
        ShadowLooper.idleMainLooper();
        Fragment info = tickets.getChildFragmentManager().findFragmentByTag("INFO");
        ImageView qr = info.getView().findViewById(R.id.barcode);
        // The QR drawable is set asynchronously, so it is awaited.
        waitFor(() -> qr.getDrawable() != null);

        activity.findViewById(R.id.logout_btn).performClick();
        ShadowLooper.idleMainLooper();
        WebView logout = activity.findViewById(R.id.eventbrite_webview);
        assertEquals(EventbriteTicketActivity.EVENTBRITE_LOGOUT, shadowOf(logout).getLastLoadedUrl());
        // Logout clears the warning flag as soon as it starts.
        assertFalse(new EventbritePreferences(activity).hasShownEventbriteWarningDialog());
        pageFinished(logout, "https://www.eventbrite.com/login/");
        // After the sign-in page loads, the activity finishes with LOGGED_OUT_RESPONSE_CODE, drops
        // the token and deletes the saved tickets.
        waitFor(activity::isFinishing);
        assertEquals(EventbriteTicketActivity.LOGGED_OUT_RESPONSE_CODE, shadowOf(activity).getResultCode());
        assertEquals(null, new EventbritePreferences(activity).getEventbriteUserToken());
        assertTrue(EventbriteDatabase.getDatabase(activity).eventbriteTicketDao()
                .getEventbriteTicketsByEventId(57733845486L).subscribeOn(Schedulers.io()).blockingGet().isEmpty());

        // The landing screen receives the logged-out result and stays open.
        shadowOf(landing).receiveResult(ticketsIntent, EventbriteTicketActivity.LOGGED_OUT_RESPONSE_CODE, null);
        assertFalse(landing.isFinishing());
    }

    @Test
    public void offlineShowsTicketsFromDatabase() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        storeTicket(context);
        new EventbritePreferences(context).saveEventbriteUserToken(TOKEN);
        // A null active network puts the app offline before anything starts.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(null);

        EventbriteLandingActivity landing = start(EventbriteLandingActivity.class, null);
        // With a saved token the landing starts the ticket activity by itself, without the login
        // click.
        Intent ticketsIntent = shadowOf(landing).getNextStartedActivityForResult().intent;
        assertNotNull(ticketsIntent);
        EventbriteTicketActivity activity = start(EventbriteTicketActivity.class, ticketsIntent);

        ListView list = activity.findViewById(R.id.tickets_list);
        waitFor(() -> list.getAdapter() != null);
        assertEquals(List.of("Ana Lima/General Admission"), owners(list));
    }

    @Test
    public void aRefreshThatCannotReachTheServerShowsTheSavedTickets() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        storeTicket(context);
        // Stopping the server makes the refresh after sign-in fail.
        LocalServers.stop();
        try {
            EventbriteLandingActivity landing = start(EventbriteLandingActivity.class, null);
            landing.findViewById(com.bridania.bet.R.id.login_btn).performClick();
            EventbriteTicketActivity activity = start(EventbriteTicketActivity.class,
                    shadowOf(landing).getNextStartedActivityForResult().intent);
            pageFinished(activity.findViewById(R.id.eventbrite_webview),
                    "https://www.oauth-redirect.example/#access_token=" + TOKEN);

            waitFor(() -> activity.findViewById(R.id.tickets_list) != null
                    && ((ListView) activity.findViewById(R.id.tickets_list)).getAdapter() != null);
            assertEquals(List.of("Ana Lima/General Admission"), owners(activity.findViewById(R.id.tickets_list)));
            // Once the failure is handled the spinner is hidden and the saved ticket is shown.
            assertEquals(View.GONE, activity.findViewById(R.id.progress_spinner).getVisibility());
        } finally {
            // Removes the stored ticket so it can't appear in other tests, then restarts the
            // server.
            EventbriteDatabase.getDatabase(context).eventbriteTicketDao().removeAll()
                    .subscribeOn(Schedulers.io()).blockingAwait();
            LocalServers.start();
        }
    }
}
