/*
 * Runs the contest flow on the Live screen against the local servers. Hearing a tone starts a
 * show, the show ranks this device, and a first place leaves a winner form that checks its fields
 * and posts them. Each test gets a fresh ANDROID_ID, so its scores and posted details are its own.
 * otherPlayerScores posts rival scores to the same server before a tone is heard, which puts this
 * device outside the winning ranks.
 */
package com.selrodor.live;

import static com.bridania.bet.Waits.waitFor;
import static com.selrodor.live.CueTestSupport.ALL_PERMISSIONS;
import static com.selrodor.live.CueTestSupport.screen;
import static com.bridania.bet.Waits.play;
import static com.selrodor.live.ToneRoutingTest.hear;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.bridania.bet.LocalServers;
import com.google.android.material.textfield.TextInputLayout;
import com.selrodor.live.fragments.CUELightShowFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** A light show's contest flash ranks this device; a winner fills the form after the show. */
@RunWith(RobolectricTestRunner.class)
public class ContestTest {

    private CUEActivity activity;
    private CUELightShowFragment live;
    private String device;

    /** Another player's score for the service, sent to the stub's score endpoint. */
    static void otherPlayerScores(int serviceId, String deviceId, long score) throws Exception {
        // A plain HttpURLConnection POST of the JSON score, with triviaGameLastModified 0; the 200
        // check fails the test at once if the server rejects it.
        HttpURLConnection post = (HttpURLConnection) new URL("http://localhost/cue/trivia/score").openConnection();
        post.setDoOutput(true);
        try (OutputStream out = post.getOutputStream()) {
            out.write(("{\"serviceId\":" + serviceId + ",\"score\":" + score + ",\"deviceId\":\"" + deviceId
                    + "\",\"triviaGameLastModified\":0}").getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(200, post.getResponseCode());
    }

    @Before
    public void startLiveScreen() throws Exception {
        LocalServers.start();
        // nanoTime makes the id unique to each test, so records already on the server under
        // earlier ids don't match this device.
        device = "device-" + System.nanoTime();
        // Written into Settings.Secure before the activity starts, so the app reads this value as
        // ANDROID_ID.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, device);
        activity = CueTestSupport.start(ALL_PERMISSIONS).get();
        live = (CUELightShowFragment) screen(activity);
    }

    private void type(int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /**
     * getError is null when the layout shows no error, which the valid submit relies on.
     */
    private CharSequence error(int layoutId) {
        return ((TextInputLayout) activity.findViewById(layoutId)).getError();
    }

    @Test
    public void winnerFormChecksItsFieldsThenPostsTheDetails() throws Exception {
        hear("1.3.1");
        // After 1900 ms of play the show has finished and the winner message is present.
        play(1900);
        assertFalse(live.isRunning());
        View form = activity.findViewById(R.id.cue_lightshow_winner_message);
        assertNotNull(form);
        // The message begins with " #1 of ", leading space included.
        assertTrue(((TextView) form).getText().toString().startsWith(" #1 of "));

        // The full name is left empty, the email has no address form and the phone is a single
        // letter, so each field shows its own error.
        type(R.id.cue_trivia_form_email, "not-an-email");
        type(R.id.cue_trivia_form_phone, "x");
        activity.findViewById(R.id.cue_trivia_form_submit).performClick();
        assertEquals(activity.getString(R.string.trivia_form_fullname_error), error(R.id.cue_trivia_form_fullname_layout));
        assertEquals(activity.getString(R.string.trivia_form_email_error), error(R.id.cue_trivia_form_email_layout));
        assertEquals(activity.getString(R.string.trivia_form_phone_error), error(R.id.cue_trivia_form_phone_layout));

        // Valid values clear the errors, and a successful submit hides the form's parent.
        type(R.id.cue_trivia_form_fullname, "Ana Lima");
        type(R.id.cue_trivia_form_email, "ana@festival.example");
        type(R.id.cue_trivia_form_phone, "+49 30 1234567");
        activity.findViewById(R.id.cue_trivia_form_submit).performClick();
        assertNull(error(R.id.cue_trivia_form_email_layout));
        waitFor(() -> ((View) form.getParent()).getVisibility() == View.GONE);
        // The server records posted details in user_details.txt under LocalServers.RECORDS; the
        // check ties the post to this device's id and serviceId 103.
        String details = new String(Files.readAllBytes(LocalServers.RECORDS.resolve("user_details.txt")),
                StandardCharsets.UTF_8);
        assertTrue(details.contains("\"deviceId\":\"" + device + "\",\"serviceId\":103"));

        // A second win on the same screen shows the form again, and it submits again.
        Files.delete(LocalServers.RECORDS.resolve("user_details.txt"));
        // The record was deleted first, so the final existence check proves the second submit
        // posted again.
        hear("1.3.1");
        play(1900);
        assertEquals(View.VISIBLE, ((View) form.getParent()).getVisibility());
        // The submit button must be enabled again after the first post.
        assertTrue(activity.findViewById(R.id.cue_trivia_form_submit).isEnabled());
        activity.findViewById(R.id.cue_trivia_form_submit).performClick();
        waitFor(() -> ((View) form.getParent()).getVisibility() == View.GONE);
        assertTrue(Files.exists(LocalServers.RECORDS.resolve("user_details.txt")));
    }

    @Test
    public void rankOutsideTheThresholdReleasesTheShow() throws Exception {
        // Two other devices score Integer.MAX_VALUE on service 104, so this device cannot rank
        // above them.
        otherPlayerScores(104, device + "-a", Integer.MAX_VALUE);
        otherPlayerScores(104, device + "-b", Integer.MAX_VALUE);
        // The show starts as soon as the tone is heard; after 1000 ms it has ended, and by 1900 ms
        // no winner form has been added.
        hear("1.4.1");
        assertTrue(live.isRunning());
        play(1000);
        assertFalse(live.isRunning());
        play(900);
        // findViewById returns null, so the form view is not in the hierarchy at all when the
        // device doesn't win.
        assertNull(activity.findViewById(R.id.cue_lightshow_winner_message));
        // Released, the screen takes the next show's tone.
        hear("1.1.1");
        assertTrue(live.isRunning());
    }
}
