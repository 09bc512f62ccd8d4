/*
 * Drives the ticket flow embedded in LauncherActivity against the stub server. Sign-in is
 * completed by reporting a loaded page whose URL fragment carries the access token; the tests then
 * run the main looper until the tickets list has an adapter, log out by reporting the sign-in
 * page, and check that the ticket views are gone and the launcher content is back. The second test
 * recreates the activity between the login click and the token.
 */
package com.bridania.eventbrite;

import static com.bridania.eventbrite.EventbriteTicketActivityTest.owners;
import static com.bridania.eventbrite.EventbriteTicketActivityTest.pageFinished;
import static com.bridania.bet.Waits.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import com.bridania.bet.LauncherActivity;
import com.bridania.bet.LocalServers;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;

/** The ticket flow embedded, EventbriteLandingFragment holding EventbriteFragment. */
@RunWith(RobolectricTestRunner.class)
public class EventbriteFragmentTest {

    @Test
    public void embeddedLoginListsTicketsAndLogoutRemovesIt() throws Exception {
        LocalServers.start();
        // Kept as a controller so the activity can be torn down at the end.
        ActivityController<LauncherActivity> controller = Robolectric.buildActivity(LauncherActivity.class).setup();
        LauncherActivity launcher = controller.get();
        launcher.findViewById(com.bridania.bet.R.id.launcher_tickets_embedded).performClick();
        ShadowLooper.idleMainLooper();
        launcher.findViewById(com.bridania.bet.R.id.login_btn).performClick();
        ShadowLooper.idleMainLooper();
        View content = launcher.findViewById(com.bridania.bet.R.id.content);
        // While the ticket flow is open the launcher's own content is hidden.
        assertEquals(View.GONE, content.getVisibility());

        // Reporting a loaded URL with an access_token fragment completes sign-in without a
        // browser.
        pageFinished(launcher.findViewById(R.id.eventbrite_webview),
                "https://www.app-vendor.example/#access_token=" + EventbriteTicketActivityTest.TOKEN);
        // The list view can exist before its adapter is set, so both are awaited before reading
        // it.
        waitFor(() -> launcher.findViewById(R.id.tickets_list) != null
                && ((ListView) launcher.findViewById(R.id.tickets_list)).getAdapter() != null);
        // The embedded flow lists only Ana Lima's Day Pass, unlike the two tickets the activity
        // test sees.
        assertEquals(List.of("Ana Lima/Day Pass"), owners(launcher.findViewById(R.id.tickets_list)));

        launcher.findViewById(R.id.logout_btn).performClick();
        ShadowLooper.idleMainLooper();
        WebView logout = launcher.findViewById(R.id.eventbrite_webview);
        // Reaching the sign-in page after logout is what ends the flow.
        pageFinished(logout, "https://www.eventbrite.com/login/");
        // Logout finishes on work posted back to the main looper, so the test waits for the
        // content to return.
        waitFor(() -> content.getVisibility() == View.VISIBLE);
        assertNull(launcher.findViewById(R.id.tickets_list));
        assertNull(launcher.findViewById(R.id.eventbrite_webview));
        // Full teardown, so nothing of this activity carries into the next test.
        controller.pause().stop().destroy();
    }

    @Test
    public void logoutAfterTheScreenIsRecreatedRemovesTheTicketFlow() throws Exception {
        LocalServers.start();
        ActivityController<LauncherActivity> controller = Robolectric.buildActivity(LauncherActivity.class).setup();
        controller.get().findViewById(com.bridania.bet.R.id.launcher_tickets_embedded).performClick();
        ShadowLooper.idleMainLooper();
        controller.get().findViewById(com.bridania.bet.R.id.login_btn).performClick();
        ShadowLooper.idleMainLooper();
        // Recreated after the login click, so the token must reach the new activity's fragments.
        controller.recreate();
        ShadowLooper.idleMainLooper();
        // controller.get now returns the new instance; views of the old one would be stale.
        LauncherActivity launcher = controller.get();

        pageFinished(launcher.findViewById(R.id.eventbrite_webview),
                "https://www.app-vendor.example/#access_token=" + EventbriteTicketActivityTest.TOKEN);
        waitFor(() -> launcher.findViewById(R.id.tickets_list) != null
                && ((ListView) launcher.findViewById(R.id.tickets_list)).getAdapter() != null);
        launcher.findViewById(R.id.logout_btn).performClick();
        ShadowLooper.idleMainLooper();
        pageFinished(launcher.findViewById(R.id.eventbrite_webview), "https://www.eventbrite.com/login/");
        // Only the web view's removal is awaited here.
        waitFor(() -> launcher.findViewById(R.id.eventbrite_webview) == null);
        controller.pause().stop().destroy();
    }
}
