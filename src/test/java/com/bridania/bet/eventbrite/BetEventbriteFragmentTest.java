/*
 * Checks that an order-confirmation page finishing in the registration web view sends a wristband
 * registration to the stub server, and that with the server stopped the failed post raises no
 * undelivered RxJava error. The first test reads the server's record file; the second swaps
 * RxJava's global error handler and restores both it and the server afterwards.
 */
package com.bridania.bet.eventbrite;

import static com.bridania.bet.Waits.play;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.bridania.bet.LauncherActivity;
import com.bridania.bet.LocalServers;
import com.bridania.bet.R;
import com.bridania.master.preferences.PreferencesFactory;

import io.reactivex.plugins.RxJavaPlugins;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/** An order-confirmation page posts the wristband registration. */
@RunWith(RobolectricTestRunner.class)
public class BetEventbriteFragmentTest {

    @Test
    public void orderConfirmationPostsWristbandRegistration() throws Exception {
        LocalServers.start();
        LauncherActivity launcher = Robolectric.setupActivity(LauncherActivity.class);
        launcher.findViewById(R.id.launcher_fan_fest_registration).performClick();
        ShadowLooper.idleMainLooper();
        WebView webView = launcher.findViewById(R.id.eventbrite_webview);
        // The registration web view first loads the partner's registration page.
        assertEquals("https://www.partner-network.example/apps/fan-fest-registration.html",
                shadowOf(webView).getLastLoadedUrl());

        // A nanoTime suffix makes the id unique, so a record left by an earlier run can't satisfy
        // the wait.
        String wristband = "WB-" + System.nanoTime();
        // The wristband id is the path segment after orderconfirmation:
        // .../orderconfirmation/WB-123/receipt should register WB-123.
        shadowOf(webView).getWebViewClient().onPageFinished(webView,
                "https://www.partner-network.example/apps/orderconfirmation/" + wristband + "/receipt");

        Path records = LocalServers.RECORDS.resolve("wristband_registrations.txt");
        String expected = "{\"AppID\":2101,\"UDID\":\"" + PreferencesFactory.getGlobalPreferences().getDeviceId()
                + "\",\"WristbandID\":\"" + wristband + "\"}";
        // Polls up to 250 times 20 ms, about five seconds, because the post completes off the test
        // thread; the assert then fails if the record never arrived.
        for (int i = 0; i < 250 && !(Files.exists(records) && Files.readString(records).contains(wristband)); i++) {
            Thread.sleep(20);
        }
        assertTrue(Files.readString(records).contains(expected));
    }

    @Test
    public void aRegistrationThatCannotReachTheServerIsNotLeftToCrashTheApp() throws Exception {
        LocalServers.stop();
        List<Throwable> unhandled = new ArrayList<>();
        // Collects errors RxJava couldn't deliver to any subscriber, so an empty list means the
        // failure was handled.
        RxJavaPlugins.setErrorHandler(unhandled::add);
        try {
            LauncherActivity launcher = Robolectric.setupActivity(LauncherActivity.class);
            launcher.findViewById(R.id.launcher_fan_fest_registration).performClick();
            ShadowLooper.idleMainLooper();
            WebView webView = launcher.findViewById(R.id.eventbrite_webview);
            shadowOf(webView).getWebViewClient().onPageFinished(webView,
                    "https://www.partner-network.example/apps/orderconfirmation/WB-offline/receipt");
            // Runs the looper for 1.5 s of wall clock so the failed request and its callbacks
            // finish.
            play(1500);
            assertEquals(List.of(), unhandled);
        } finally {
            // Restored in finally so later tests get the default handler and a running server even
            // if this one fails.
            RxJavaPlugins.reset();
            LocalServers.start();
        }
    }
}
