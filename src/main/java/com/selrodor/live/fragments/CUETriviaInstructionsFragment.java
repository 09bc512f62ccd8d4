/*
 * Shows the trivia rules screen and runs a countdown that ends by swapping in
 * CUETriviaGameFragment. When CUE data arrives, onCUEDataUpdate finds the first trivia game whose
 * trigger matches the tone passed through newInstance and works out the remaining time.
 * startCountDown then drives a CountDownTimer that updates the progress bar and the seconds label.
 * Near the end the timer plays a sound and starts a camera flash blink, each once, guarded by two
 * flags. onResume saves the music stream volume, onPause hands it back to VolumeUtils, and
 * onDetach cancels the timer and stops all sounds.
 */
package com.selrodor.live.fragments;

import android.media.AudioManager;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.IntRange;
import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.selrodor.live.R;
import com.selrodor.live.analytics.Analytics;
import com.selrodor.live.analytics.AnalyticsEvent;
import com.selrodor.live.model.CUEData;
import com.selrodor.live.model.CUETone;
import com.selrodor.live.model.trivia.TriviaGame;
import com.selrodor.live.utils.SupportFragmentUtils;
import com.selrodor.live.utils.media.CueHelper;
import com.selrodor.live.utils.media.SoundPlayer;
import com.selrodor.live.utils.media.VolumeUtils;

import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Trivia Instructions. Screen shown before the {@link CUETriviaGameFragment}.
 */

@Keep
public class CUETriviaInstructionsFragment extends CameraFragment {

    /**
     * Keeps the first 23 characters of the class's simple name.
     */
    private final static String TAG = CUETriviaInstructionsFragment.class.getSimpleName().substring(0, 23);

    /**
     * Tick interval in milliseconds for the CountDownTimer; onTick can run as often as every 5 ms,
     * so the progress bar advances smoothly.
     */
    private static final int COUNT_DOWN_INTERVAL = 5;
    /**
     * Remaining milliseconds at or below which the ending sound plays in onTick.
     */
    private static final int ENDING_TRIVIA_TIMEOUT = 5000;
    /**
     * Remaining milliseconds at or below which the flash blink starts; the same value is passed to
     * scheduleFlashBlink.
     */
    private static final int ENDING_STROBE_TIMEOUT = 3000;

    protected TextView mTitleLabel;
    protected TextView mBodyRightFirstLabel;
    protected TextView mBodyRightSecondLabel;
    protected TextView mBodyRightThirdLabel;

    private ProgressBar mCountDownProgressBar;
    private TextView mCountDownProgressText;

    private TriviaGame mTriviaGame;
    @Nullable
    private CountDownTimer mCountDownTimer;

    /**
     * Set once the ending sound has played and once the blink has been scheduled. Nothing in this
     * class sets them back to false, so each fires at most once per fragment instance, even if the
     * countdown restarts.
     */
    private boolean mIsEnding = false;
    private boolean mIsStrobing = false;

    /**
     * Stays -1 until onResume reads the music stream volume; onPause passes it to
     * VolumeUtils.setVolume and keeps whatever that call returns.
     */
    private int mPreviousVolume = -1;

    public CUETriviaInstructionsFragment() {
    }

    public static CUETriviaInstructionsFragment newInstance(@NonNull final CUETone tone) {
        final Bundle args = new Bundle(1);
        args.putParcelable("cue:tone", tone);

        final CUETriviaInstructionsFragment fragment = new CUETriviaInstructionsFragment();
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onResume() {
        super.onResume();

        mPreviousVolume = VolumeUtils.getVolume(requireContext(), AudioManager.STREAM_MUSIC);
    }

    @Override
    public void onPause() {
        mPreviousVolume = VolumeUtils.setVolume(requireContext(), mPreviousVolume);
        super.onPause();
    }

    @Override
    public void onDetach() {
        // Cancelling here keeps onTick and onFinish from running after detach, where getString and
        // requireFragmentManager would throw IllegalStateException.
        resetCountDown();
        SoundPlayer.stopAll();

        super.onDetach();
    }

    @Nullable
    @Override
    public View onCreateView(
            @NonNull LayoutInflater layoutInflater,
            @Nullable ViewGroup viewGroup,
            @Nullable Bundle savedInstanceState) {
        return layoutInflater.inflate(R.layout.cue_fragment_trivia_instructions, viewGroup, false);
    }

    @Override
    public void onViewCreated(@NonNull View root, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(root, savedInstanceState);

        mTitleLabel = root.findViewById(R.id.instructionalview_title);
        mBodyRightFirstLabel = root.findViewById(R.id.instructionalview_bodyright1);
        mBodyRightSecondLabel = root.findViewById(R.id.instructionalview_bodyright2);
        mBodyRightThirdLabel = root.findViewById(R.id.instructionalview_bodyright3);

        mCountDownProgressBar = root.findViewById(R.id.instructionalview_progress);
        mCountDownProgressText = root.findViewById(R.id.instructionalview_progress_text);

        View mCountDownBarLayout = root.findViewById(R.id.instructionalview_progress_container);
        mCountDownBarLayout.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onCUEDataUpdate(@NonNull CUEData cueData) {
        mTitleLabel.setText(R.string.trivia_game_instruction_title);
        mBodyRightFirstLabel.setText(R.string.trivia_game_instruction_01);
        mBodyRightSecondLabel.setText(R.string.trivia_game_instruction_02);
        mBodyRightThirdLabel.setText(R.string.trivia_game_instruction_03);

        List<TriviaGame> triviaGames = cueData.getServices().getTriviaGames();

        // With no trivia games, the labels are still set, but no countdown starts and mTriviaGame
        // keeps its previous value.
        if (triviaGames == null) {
            return;
        }

        final CUETone tone = getTone();
        final String triviaGameTrigger = tone.getTrigger();

        // Only the first game whose trigger matches the tone is used, because the break ends the
        // search. Each matching update restarts the countdown, since startCountDown resets any
        // running timer.
        for (TriviaGame triviaGame : triviaGames) {
            if (CueHelper.hasTrigger(triviaGame, triviaGameTrigger)) {
                mTriviaGame = triviaGame;

                long offset = CueHelper.getTriggerTime(mTriviaGame, triviaGameTrigger,
                        tone.getDetectionLatency());

                // Remaining time = tone timestamp - now - trigger offset + rules display duration.
                // For example, timestamp 100000, now 102000, offset 1000 and rules duration 30000
                // give 27000 ms.
                startCountDown(tone.getTimestamp() - System.currentTimeMillis() - offset
                        + mTriviaGame.getRulesDisplayDuration());

                break;
            }
        }
    }

    private void startCountDown(@IntRange(from = 100) final long duration) {
        Analytics.trackEvent(requireContext(),
                new AnalyticsEvent.Builder("trivia").addProperty("trigger", getTone().getTrigger()).build());

        resetCountDown();

        mCountDownProgressBar.setMax((int) duration);
        mCountDownProgressBar.setSecondaryProgress((int) duration);

        mCountDownTimer = new CountDownTimer(duration, COUNT_DOWN_INTERVAL) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Progress counts elapsed time: with a duration of 27000 and 20000 ms left,
                // progress is 7000. toSeconds truncates, so 4999 ms left shows 4.
                mCountDownProgressBar.setProgress((int) (duration - millisUntilFinished));

                long secondsUntilFinished = TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished);

                mCountDownProgressText.setText(getString(
                        R.string.trivia_game_instruction_countdown,
                        secondsUntilFinished));

                if (millisUntilFinished <= ENDING_TRIVIA_TIMEOUT && !mIsEnding) {
                    SoundPlayer.play(1, false);
                    mIsEnding = true;
                }

                if (millisUntilFinished <= ENDING_STROBE_TIMEOUT && !mIsStrobing) {
                    // The blink is scheduled through the camera controller that CameraFragment
                    // owns.
                    getCameraController().scheduleFlashBlink(0, ENDING_STROBE_TIMEOUT, 50);
                    mIsStrobing = true;
                }
            }

            @Override
            public void onFinish() {
                // Fills the bar, then moves to the game screen only if the fragment still has
                // arguments and a view with a parent container, and is still added; otherwise it
                // stops quietly.
                mCountDownProgressBar.setProgress(mCountDownProgressBar.getMax());

                final Bundle args = getArguments();
                final View root = getView();

                if (root == null || args == null) {
                    return;
                }

                final ViewGroup container = (ViewGroup) root.getParent();
                if (container == null || !isAdded()) {
                    return;
                }

                // The game fragment gets the same arguments, and so the same tone. It takes this
                // fragment's place in the same container under the same tag.
                SupportFragmentUtils.replaceFragment(requireFragmentManager(),
                            container.getId(), CUETriviaGameFragment.newInstance(args),
                            getTag(), true);
            }
        }.start();
    }

    /**
     * Does nothing when no timer exists, so both startCountDown and onDetach can call it at any
     * time.
     */
    private void resetCountDown() {
        if (mCountDownTimer != null) {
            mCountDownTimer.cancel();
            mCountDownTimer = null;
        }
    }

    @Override
    protected int getCameraType() {
        // -1 is not the Integer.MIN_VALUE that CameraFragment treats as "no camera". So if the
        // layout has a texture view, the camera controller is opened with -1.
        return -1;
    }

    @Override
    public boolean isRunning() {
        return true;
    }

    @Override
    protected boolean isToneRequired() {
        return true;
    }
}
