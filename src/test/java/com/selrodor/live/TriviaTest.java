/*
 * Plays a trivia tone from start to finish. It goes through the instructions count-down and its
 * sound, two questions, and the rank result text. It then covers the contact form's validation and
 * submission, and the coupon link that returns to the light show. Each test gives the device its
 * own Android ID so the records the local servers keep can be matched to that run. Helpers reach
 * private fields through reflection: played reads SoundPlayer's static sound pool, and rank posts
 * a RankResult straight into the score view model's repository, so result texts can be checked
 * without polling. Two shorter tests cover a game that starts late and the close button restoring
 * music volume.
 */
package com.selrodor.live;

import static com.bridania.bet.Waits.play;
import static com.bridania.bet.Waits.playUntil;
import static com.bridania.bet.Waits.waitFor;
import static com.selrodor.live.CueTestSupport.ALL_PERMISSIONS;
import static com.selrodor.live.CueTestSupport.screen;
import static com.selrodor.live.ToneRoutingTest.hear;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModelProviders;

import com.bridania.bet.LocalServers;
import com.google.android.material.textfield.TextInputLayout;
import com.selrodor.live.fragments.CUELightShowFragment;
import com.selrodor.live.fragments.CUETriviaGameFragment;
import com.selrodor.live.fragments.CUETriviaInstructionsFragment;
import com.selrodor.live.repository.TriviaScoreRepository;
import com.selrodor.live.utils.media.SoundPlayer;
import com.selrodor.live.viewmodel.CUEScoreViewModel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** A trivia tone leads through the instructions, the questions, the rank, the form and the coupon. */
@RunWith(RobolectricTestRunner.class)
public class TriviaTest {

    private CUEActivity activity;
    private String device;

    @Before
    public void startLiveScreen() throws Exception {
        LightShowTest.deviceCameraAndMedia();
        device = "trivia-" + System.nanoTime();
        // Written before the activity starts; the form's record later has to carry this ID as
        // deviceId.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, device);
        activity = CueTestSupport.start(ALL_PERMISSIONS).get();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * pool.get(null) works only while soundPool is a static field and has already been created;
     * otherwise shadowOf gets null.
     */
    static boolean played(int rawId) throws ReflectiveOperationException {
        Field pool = SoundPlayer.class.getDeclaredField("soundPool");
        pool.setAccessible(true);
        return shadowOf((SoundPool) pool.get(null)).wasResourcePlayed(rawId);
    }

    /** Delivers a rank result to the game, as the leaderboard's poll would. */
    @SuppressWarnings("unchecked")
    private void rank(TriviaScoreRepository.Rank rank, boolean qualified) throws Exception {
        // ViewModelProviders.of(activity) returns the activity-scoped model, so a value set on its
        // repository's LiveData reaches the game's observers.
        CUEScoreViewModel scores = ViewModelProviders.of(activity).get(CUEScoreViewModel.class);
        Field repository = CUEScoreViewModel.class.getDeclaredField("scoreRepository");
        repository.setAccessible(true);
        Field results = TriviaScoreRepository.class.getDeclaredField("rankResult");
        results.setAccessible(true);
        // The (Rank, boolean) constructor is opened through reflection to build the result that is
        // posted.
        Constructor<TriviaScoreRepository.RankResult> result =
                TriviaScoreRepository.RankResult.class.getDeclaredConstructor(TriviaScoreRepository.Rank.class, boolean.class);
        result.setAccessible(true);
        ((MutableLiveData<TriviaScoreRepository.RankResult>) results.get(repository.get(scores)))
                .setValue(result.newInstance(rank, qualified));
    }

    @Test
    public void instructionsQuestionsRankFormAndCoupon() throws Exception {
        hear("4.1.1");
        assertTrue(screen(activity) instanceof CUETriviaInstructionsFragment);
        LightShowTest.surfaceReady(screen(activity));
        play(100);
        // After 100 ms the progress text shows a single digit from 0 to 5, and the count-down
        // sound has played.
        assertTrue(text(R.id.instructionalview_progress_text).matches("The game starts in [0-5]"));
        assertTrue(played(R.raw.cue_rules_countdown));

        playUntil(() -> screen(activity) instanceof CUETriviaGameFragment, 7000);
        assertEquals("Question 1", text(R.id.cue_trivia_gap_question_number));
        assertEquals("First question", text(R.id.cue_trivia_gap_question_title));
        assertEquals("0", text(R.id.cue_trivia_gap_score_view));
        playUntil(() -> text(R.id.cue_trivia_question).equals("Which stage opens the festival?"), 2000);
        ViewGroup answers = activity.findViewById(R.id.cue_trivia_answers_layout);
        assertEquals("Main", ((TextView) answers.getChildAt(0)).getText().toString());
        // Tapping the first answer, Main, freezes the score at 5000, and it is unchanged 1.5 s
        // later.
        answers.getChildAt(0).performClick();
        String frozen = text(R.id.cue_trivia_score_view);
        assertEquals("5000", frozen);
        play(1500);
        assertEquals(frozen, text(R.id.cue_trivia_score_view));

        // The gap page for question 2 follows, after the correct-answer sound.
        playUntil(() -> text(R.id.cue_trivia_gap_question_number).equals("Question 2")
                && activity.findViewById(R.id.cue_trivia_question_gap_layout).getVisibility() == View.VISIBLE, 6000);
        assertTrue(played(R.raw.cue_answer_correct));
        assertEquals(frozen, text(R.id.cue_trivia_gap_score_view));
        // Question 2 gets no answer, so the incorrect sound plays, the score stays frozen and the
        // form opens under a won or close result line.
        playUntil(() -> text(R.id.cue_trivia_question).matches("(You won!|So close!) #\\d+ of \\d+"), 12000);
        assertTrue(played(R.raw.cue_answer_incorrect));
        assertEquals(frozen, text(R.id.cue_trivia_score_view));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.cue_trivia_form_layout).getVisibility());

        // The result's text for a rank result the leaderboard could send.
        rank(new TriviaScoreRepository.Rank(1, 3), true);
        assertEquals("You won! #1 of 3", text(R.id.cue_trivia_question));
        // An unranked result shows the error title instead of a position, and rank 3 of 3
        // unqualified reads as close.
        rank(TriviaScoreRepository.Rank.unranked(), false);
        assertEquals(activity.getString(R.string.trivia_form_result_title_error), text(R.id.cue_trivia_question));
        rank(new TriviaScoreRepository.Rank(3, 3), false);
        assertEquals("So close! #3 of 3", text(R.id.cue_trivia_question));

        // Submitting an empty form shows the full-name error on its layout.
        activity.findViewById(R.id.cue_trivia_form_submit).performClick();
        assertEquals(activity.getString(R.string.trivia_form_fullname_error),
                ((TextInputLayout) activity.findViewById(R.id.cue_trivia_form_fullname_layout)).getError());
        ((EditText) activity.findViewById(R.id.cue_trivia_form_fullname)).setText("Ana Lima");
        ((EditText) activity.findViewById(R.id.cue_trivia_form_email)).setText("ana@festival.example");
        ((EditText) activity.findViewById(R.id.cue_trivia_form_phone)).setText("+49 30 1234567");
        activity.findViewById(R.id.cue_trivia_form_submit).performClick();
        // The button switching to the claim text marks a successful submission, and the recorded
        // details must then name this device and service 401.
        waitFor(() -> text(R.id.cue_trivia_form_submit).equals(activity.getString(R.string.trivia_form_result_claim)));
        String details = new String(Files.readAllBytes(LocalServers.RECORDS.resolve("user_details.txt")),
                StandardCharsets.UTF_8);
        assertTrue(details.contains("\"deviceId\":\"" + device + "\",\"serviceId\":401"));

        // Pressing it again opens the coupon link and returns to the light show.
        activity.findViewById(R.id.cue_trivia_form_submit).performClick();
        assertEquals("https://www.festival.example/coupon/thanks",
                shadowOf(activity).getNextStartedActivity().getDataString());
        assertTrue(screen(activity) instanceof CUELightShowFragment);
    }

    @Test
    public void aLateGameShowsTheQuestionAtOnce() throws Exception {
        hear("4.1.1");
        // The main thread stalls for 2 s, so the game starts 1.5 s behind its timetable.
        Thread.sleep(2000);
        playUntil(() -> screen(activity) instanceof CUETriviaGameFragment, 7000);
        // Only 500 ms is allowed, so the first question must appear at once instead of after its
        // usual lead-in.
        playUntil(() -> text(R.id.cue_trivia_question).equals("Which stage opens the festival?"), 500);
    }

    @Test
    public void closeButtonLeavesTheGame() throws Exception {
        // A low music volume is raised for the game, and given back when it ends.
        AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // Volume 2 sits under 60 percent of the maximum, so the game sets (int)(0.6 × max); for a
        // maximum of 15 that is 9.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 2, 0);
        hear("4.1.1");
        playUntil(() -> screen(activity) instanceof CUETriviaGameFragment, 7000);
        assertEquals((int) (0.6f * max), audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        // Close returns to the light show and puts the volume back to 2.
        activity.findViewById(R.id.cue_trivia_close).performClick();
        assertTrue(screen(activity) instanceof CUELightShowFragment);
        assertEquals(2, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }
}
