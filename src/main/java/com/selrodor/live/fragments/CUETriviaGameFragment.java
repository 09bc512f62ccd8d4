/*
 * Runs a timed trivia game once the game data for the detected tone arrives, then gets the
 * player's rank and collects a contact form. The trivia-games observer picks the game by the
 * tone's trigger and calls startGame. For each question, nextQuestion shows the gap screen,
 * scheduleSponsorView posts showQuestion, and startCountDown runs the timer. The timer's ticks
 * lower the question score, and its finish judges the answer and posts the next question through
 * mMainHandler. After the last question, finishGame requests the rank, shows the form and runs a
 * loading timer; the rank and submission observers then update the result title and the single
 * form button. Per-question state is reset in nextQuestion, and onDetach clears the handler,
 * timers, polling and sounds.
 */
package com.selrodor.live.fragments;

import android.content.Context;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.IntRange;
import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;

import com.selrodor.live.R;
import com.selrodor.live.TriviaGameListener;
import com.selrodor.live.model.CUEData;
import com.selrodor.live.model.CUETone;
import com.selrodor.live.model.trivia.Question;
import com.selrodor.live.model.trivia.TriviaGame;
import com.selrodor.live.repository.TriviaScoreRepository;
import com.selrodor.live.utils.LiveDataUtils;
import com.selrodor.live.utils.SupportFragmentUtils;
import com.selrodor.live.utils.media.CueHelper;
import com.selrodor.live.utils.media.FlashEffects;
import com.selrodor.live.utils.media.SoundPlayer;
import com.selrodor.live.utils.media.TriviaGameUtils;
import com.selrodor.live.utils.media.VolumeUtils;
import com.selrodor.live.view.AnswersView;
import com.selrodor.live.view.CountdownProgressBar;
import com.selrodor.live.view.ScoreView;
import com.selrodor.live.viewmodel.CUEScoreViewModel;
import com.facebook.drawee.view.SimpleDraweeView;
import com.google.android.material.textfield.TextInputLayout;

import java.util.Map;
import java.util.Random;

/**
 * Displays a Trivia Game UI
 */
@Keep
public class CUETriviaGameFragment extends CameraFragment {
    private static final String TAG = "CUETriviaGameFragment";

    /**
     * Marks that no question has started yet; startGame sets it again before nextQuestion(0)
     * replaces it with a real index.
     */
    private static final int INVALID_QUESTION_NUMBER = -1;
    /**
     * Value of mSelectedAnswer while nothing is picked; calculateQuestionScore keeps lowering the
     * score only while it holds this value.
     */
    private static final int NOT_SELECTED_ANSWER = -1;
    /**
     * Period in milliseconds of the torch strobe that onTimeExpiring starts for the last
     * ENDING_ANSWER_TIMEOUT ms of a question.
     */
    private static final int ENDING_STROBE_PERIOD = 50;
    /**
     * Time left, in ms, at which the strobe starts; it is also passed as the strobe's length to
     * scheduleFlashBlink.
     */
    private static final int ENDING_ANSWER_TIMEOUT = 3000;
    /**
     * Pause after an answer is revealed before mNextQuestionTask runs; scheduleSponsorView counts
     * it once per earlier question.
     */
    private static final int REVEAL_ANSWER_DELAY = 2000;
    /**
     * Wait before the first question's timer starts; scheduleSponsorView adds it to the offset of
     * every later question so they stay in step.
     */
    private static final int FIRST_QUESTION_START_DELAY = 1000;
    /**
     * Each dot step of the loading animation lasts this many ms; with DOTS_NUMBER 4 the text
     * cycles through 0 to 3 dots every 2000 ms.
     */
    private static final int LOADING_RESULT_INTERVAL = 500;
    private static final int DOTS_NUMBER = 4;
    /**
     * Max and progress of the full bar shown right after the game ends, before startLoadingTimer
     * takes the bar over.
     */
    private static final int DUMB_COUNT_DOWN_PROGRESS = 10;
    /**
     * Fraction of the question time after which the bar switches to its expiring color; a 10000 ms
     * question switches at 7500 ms.
     */
    public static final double COUNT_DOWN_EXPIRING_SECTION = 0.75;

    // Time interval to update the question count down timer
    private static final int COUNT_DOWN_INTERVAL = 5;

    // Different milliseconds in the timer to give a little vibration. Must be sort in descending order
    private static final int[] VIBRATION_TIMEOUTS = {3000, 2000, 1000};
    /**
     * Index into VIBRATION_TIMEOUTS of the next threshold to vibrate at; once it reaches the array
     * length, no more vibrations happen in that question.
     */
    private int mNextVibration = 0;

    /**
     * Set once the strobe has started, so onTimeExpiring runs at most once per question;
     * nextQuestion clears it.
     */
    private boolean mEnding = false;

    /**
     * Optional host callback found in onAttach; it is null when the host lacks it or after
     * onDetach, hence the null checks.
     */
    @Nullable
    private TriviaGameListener mListener;

    /**
     * Value returned by VolumeUtils in onResume and handed back to setVolume in onPause, whose own
     * return value replaces it.
     */
    private int mPreviousVolume = -1;

    private View mQuestionLayout;
    private CountdownProgressBar mCountDownBar;

    private AnswersView mAnswersView;
    private ScoreView mScoreView;
    private TextView mQuestionNumberText;
    private TextView mQuestionNumberDots;
    private TextView mQuestionText;
    private ImageView mCloseButton;
    private View mNavBarView;

    private View mQuestionGapLayout;
    private SimpleDraweeView mGapSponsorImage;
    private ScoreView mGapScoreView;
    private TextView mGapQuestionNumber;
    private TextView mGapQuestionTitle;
    /**
     * Gap-screen titles by question index; questions past the end of this array share a fallback
     * title.
     */
    private String[] mQuestionTitles;

    private View mFormView;
    private EditText mFormFullname;
    private EditText mFormEmail;
    private EditText mFormPhone;
    private TextView mSubmitForm;

    private TextInputLayout mFormFullnameLayout;
    private TextInputLayout mFormEmailLayout;
    private TextInputLayout mFormPhoneLayout;

    // Selected answer by the user in the question:
    private int mSelectedAnswer = NOT_SELECTED_ANSWER;
    // Question number. It not started is invalid (-1)
    private int mCurrentQuestion = INVALID_QUESTION_NUMBER;
    // CUE:Live data
    private CUEData mCueData;
    // Progress timer of the question
    @Nullable
    private CountDownTimer mCountDownTimer;

    // Max score of the current question. As the user is faster selecting the answer, this increments
    private int mQuestionScore;
    // Max score shared in all the questions. The summatory of all questions
    private int mQuestionMaxScore = 1000;
    // Score of the user
    private int mTotalScore;

    // The trivia game object
    private TriviaGame mTriviaGame;

    /**
     * Last value reported by the submission observer; while true, the form button calls gotoPrize
     * instead of submitForm.
     */
    private boolean mSubmitted;

    /**
     * Posts the question and next-question steps on the main thread; onDetach removes every
     * pending callback from it.
     */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    /**
     * Reads mCurrentQuestion when it runs, so it always advances from the question that just timed
     * out.
     */
    private final Runnable mNextQuestionTask = new Runnable() {
        @Override
        public void run() {
            nextQuestion(mCurrentQuestion + 1);
        }
    };

    /**
     * Scoped to the activity, so the rank and submission data outlive this fragment; it is
     * assigned in onActivityCreated, which must run before onStart calls startPolling.
     */
    private CUEScoreViewModel mScoreViewModel;

    /**
     * Null until a rank result arrives, then the result's qualified flag; it picks the title, the
     * button text and the coupon URL.
     */
    @Nullable
    private Boolean mWinner;

    private CountDownTimer mLoadingTimer;

    /**
     * Tone timestamp and rules delay from the data observer; scheduleSponsorView measures every
     * question's start from their sum.
     */
    private long mTriggerTime;
    private long mStartDelay;

    /**
     * Stores the tone under the cue:tone key, which is the same key the Bundle overload requires.
     */
    @NonNull
    public static CUETriviaGameFragment newInstance(@NonNull CUETone tone) {
        if (tone == null) {
            throw new IllegalArgumentException("tone shouldn't be null");
        }

        final CUETriviaGameFragment f = new CUETriviaGameFragment();
        final Bundle args = new Bundle(1);
        args.putParcelable("cue:tone", tone);
        f.setArguments(args);
        return f;
    }

    /**
     * Create new instance from a saved state
     *
     * @param bundle Saved instance from last state.
     * @return New instance
     * @throws IllegalArgumentException If the parameters are not found.
     */
    @NonNull
    public static CUETriviaGameFragment newInstance(@NonNull Bundle bundle) {

        // The bundle itself becomes the arguments, so any other entries in it come along.
        if (!bundle.containsKey("cue:tone")) {
            throw new IllegalArgumentException("cue:tone required argument is not set");
        }

        final CUETriviaGameFragment fragment = new CUETriviaGameFragment();
        fragment.setArguments(bundle);

        return fragment;
    }

    @Override
    protected int getCameraType() {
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

    @Override
    public void onAttach(final Context context) {
        super.onAttach(context);

        // An absent listener is allowed; every call to it checks for null.
        mListener = SupportFragmentUtils.getOptionalListener(this, TriviaGameListener.class);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Polling started here is stopped only in onDetach within this class.
        mScoreViewModel.startPolling();
    }

    @Override
    public void onResume() {
        super.onResume();

        mPreviousVolume = VolumeUtils.raiseVolumeIfLow(requireContext());
    }

    @Override
    public void onPause() {
        mPreviousVolume = VolumeUtils.setVolume(requireContext(), mPreviousVolume);

        super.onPause();
    }

    @Override
    public void onDetach() {
        // mTriviaGame becomes null, so the data observer would start a game on its next emission,
        // and clearing the handler drops any queued showQuestion, timer launch or next-question
        // step.
        mListener = null;
        mTriviaGame = null;
        mMainHandler.removeCallbacksAndMessages(null);

        mScoreViewModel.stopPolling();
        SoundPlayer.stopAll();

        resetCountDown();
        resetLoadingTimes();

        super.onDetach();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull final LayoutInflater inflater, @Nullable final ViewGroup container, @Nullable final Bundle savedInstanceState) {
        return inflater.inflate(R.layout.cue_fragment_trivia_game, container, false);
    }

    @Override
    public void onViewCreated(@NonNull final View view, @Nullable final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mQuestionLayout = view.findViewById(R.id.cue_trivia_question_layout);

        mCountDownBar = view.findViewById(R.id.cue_trivia_count_down);
        mScoreView = view.findViewById(R.id.cue_trivia_score_view);
        mQuestionNumberText = view.findViewById(R.id.cue_trivia_question_number);
        mQuestionNumberDots = view.findViewById(R.id.cue_trivia_question_number_dots);
        mQuestionText = view.findViewById(R.id.cue_trivia_question);
        mAnswersView = view.findViewById(R.id.cue_trivia_answers_layout);
        mNavBarView = view.findViewById(R.id.cue_trivia_header_view);

        mQuestionGapLayout = view.findViewById(R.id.cue_trivia_question_gap_layout);
        mGapSponsorImage = view.findViewById(R.id.cue_trivia_gap_logo);
        mGapScoreView = view.findViewById(R.id.cue_trivia_gap_score_view);
        mGapQuestionNumber = view.findViewById(R.id.cue_trivia_gap_question_number);
        mGapQuestionTitle = view.findViewById(R.id.cue_trivia_gap_question_title);

        mFormView = view.findViewById(R.id.cue_trivia_form_layout);
        mFormFullname = view.findViewById(R.id.cue_trivia_form_fullname);
        mFormEmail = view.findViewById(R.id.cue_trivia_form_email);
        mFormPhone = view.findViewById(R.id.cue_trivia_form_phone);
        mSubmitForm = view.findViewById(R.id.cue_trivia_form_submit);

        mFormFullnameLayout = view.findViewById(R.id.cue_trivia_form_fullname_layout);
        mFormEmailLayout = view.findViewById(R.id.cue_trivia_form_email_layout);
        mFormPhoneLayout = view.findViewById(R.id.cue_trivia_form_phone_layout);

        // One button serves both phases: before a successful submission it validates and sends the
        // form, and afterwards it opens the prize.
        mSubmitForm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (mSubmitted) {
                    gotoPrize();
                } else {
                    submitForm();
                }
            }
        });

        mQuestionTitles = getResources().getStringArray(R.array.trivia_question_titles);

        mCloseButton = view.findViewById(R.id.cue_trivia_close);
        // Tells the host the game was cancelled before leaving; gotoPrize reports the game's end
        // instead.
        mCloseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                if (mListener != null) {
                    mListener.onTriviaGameCanceled();
                }
                goBack();
            }
        });

        // Only the first selection fixes the score, because calculateQuestionScore stops
        // recalculating once mSelectedAnswer is set; a later switch keeps that score but changes
        // which answer is judged.
        mAnswersView.setOnAnswerViewListener(new AnswersView.AnswerSelectionListener() {
            @Override
            public void onAnswerSelected(final int position) {
                mSelectedAnswer = position;
                mScoreView.setScore(mQuestionScore);
                mAnswersView.highlightSelected(position);
            }
        });
    }

    @Override
    public boolean onBackPressed() {
        // Go back in the content of the fragment instead of the activity content
        goBack();
        return true;
    }

    /**
     * Pops everything down to and including the first back-stack entry, then runs the pop at once
     * so the screen is gone before the caller continues.
     */
    private void goBack() {
        FragmentManager fm = requireFragmentManager();
        fm.popBackStack(fm.getBackStackEntryAt(0).getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
        fm.executePendingTransactions();
    }

    @Override
    public void onActivityCreated(@Nullable final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // All three LiveData sources are observed with this fragment as the owner; the score model
        // comes from the activity.
        LiveDataUtils.reObserve(getCueDataViewModel().getTriviaGames(), this, mDataObserver);

        // Share it with the activity
        mScoreViewModel = ViewModelProviders.of(requireActivity()).get(CUEScoreViewModel.class);

        LiveDataUtils.reObserve(mScoreViewModel.getRankResults(), this, mWinnerObserver);
        LiveDataUtils.reObserve(mScoreViewModel.getTriviaResults(), this, mFormDataObserver);
    }

    @Override
    protected void onCUEDataUpdate(@NonNull CUEData cueData) {
        super.onCUEDataUpdate(cueData);

        mCueData = cueData;
    }

    @NonNull
    private final Observer<TriviaScoreRepository.RankResult> mWinnerObserver = new Observer<TriviaScoreRepository.RankResult>() {
        @Override
        public void onChanged(@Nullable final TriviaScoreRepository.RankResult result) {
            // A null rank means the request failed: an error is shown and mWinner stays null, so
            // the button keeps its pre-rank state.
            if (result == null) {
                displayErrorMessage(getString(R.string.cue_generic_error_message));
                return;
            }

            mWinner = result.isQualified();

            final String winnerTitle = mWinner ? mTriviaGame.getResultViewTitleWinner() : mTriviaGame.getResultViewTitleLoser();

            // A negative rank shows an error title, even though the qualified flag has already
            // been stored.
            if (result.getRank().getRank() < 0) {
                mQuestionText.setText(getString(R.string.trivia_form_result_title_error));
            } else {
                mQuestionText.setText(getString(R.string.trivia_form_result_title_template,
                        winnerTitle, result.getRank().getRank(), result.getRank().getTotal()));
            }

            // Runs after mWinner is set, so the button text and enabled state reflect the result.
            refreshFormButtonText();

            // Hide the question
            mQuestionNumberText.setVisibility(View.GONE);
            mQuestionNumberDots.setVisibility(View.GONE);
        }
    };

    @NonNull
    private final Observer<Boolean> mFormDataObserver = new Observer<Boolean>() {
        @Override
        public void onChanged(@Nullable final Boolean submitted) {
            // A null value is ignored; both true and false re-enable the button that submitForm
            // disabled, and refreshFormButtonText may then disable it again if the submission
            // succeeded before the rank arrived.
            if (submitted != null) {
                mSubmitted = submitted;
                // error in the request and the user can retry
                mSubmitForm.setEnabled(true);
                refreshFormButtonText();
            }
        }
    };

    @NonNull
    private final Observer<Map<String, TriviaGame>> mDataObserver = new Observer<Map<String, TriviaGame>>() {
        @Override
        public void onChanged(@Nullable final Map<String, TriviaGame> beans) {
            // Data that arrives while the fragment is hidden is dropped; a later emission can
            // still start the game.
            if (beans == null || !isVisible()) {
                // Do nothing
                return;
            }

            // Only the first usable emission starts a game; later map updates are ignored while
            // mTriviaGame is set.
            if (mTriviaGame == null) {
                final CUETone tone = getTone();

                final TriviaGame newTriviaGame = beans.get(tone.getTrigger());
                // The rules display time minus this trigger value becomes the start delay, so the
                // question schedule counts from the tone's timestamp plus that delay.
                final long trigger = CueHelper.getTriggerTime(newTriviaGame, tone.getTrigger(), tone.getDetectionLatency());

                CUETriviaGameFragment.this.startGame(newTriviaGame, tone.getTimestamp(),
                        newTriviaGame.getRulesDisplayDuration() - trigger);
            }
        }
    };

    /**
     * A color of INVALID_COLOR means none is set, and the layout default is kept.
     */
    private void initColors() {
        final int closeColor = mTriviaGame.getXButtonColor();
        if (closeColor != TriviaGame.INVALID_COLOR) {
            DrawableCompat.setTint(mCloseButton.getDrawable(), closeColor);
        }

        final int navColor = mTriviaGame.getNavBarColor();
        if (navColor != TriviaGame.INVALID_COLOR) {
            DrawableCompat.setTint(mNavBarView.getBackground(), navColor);
        }

        final int selectedAnswerColor = mTriviaGame.getSelectedAnswerColor();
        if (selectedAnswerColor != TriviaGame.INVALID_COLOR) {
            mAnswersView.setSelectedColor(selectedAnswerColor);
        }
    }

    /**
     * Reapplied at every question and before the loading timer, so each timer run starts with the
     * game's colors; INVALID_COLOR again keeps the layout default.
     */
    private void initCountDownColors() {
        final int backgroundColor = mTriviaGame.getTimerViewColorNormal();
        if (backgroundColor != TriviaGame.INVALID_COLOR) {
            mCountDownBar.setBackgroundColor(backgroundColor);
        }

        final int progressColor = mTriviaGame.getTimerViewColorForeground();
        if (progressColor != TriviaGame.INVALID_COLOR) {
            mCountDownBar.setProgressColor(progressColor);
        }

        final int expiredColor = mTriviaGame.getTimerViewColorExpiring();
        if (expiredColor != TriviaGame.INVALID_COLOR) {
            mCountDownBar.setTimeExpiringColor(expiredColor);
        }
    }

    /**
     * The gap screen keeps its default logo when the game has no sponsor URL.
     */
    private void prepareGap() {
        final String logoURL = mTriviaGame.getSponsorImageURL();
        if (logoURL != null) {
            mGapSponsorImage.setImageURI(logoURL);
        }
    }

    /**
     * Resets the score and progress so every game starts at zero; colors and the logo are set once
     * per game here.
     */
    private void startGame(@NonNull final TriviaGame triviaGame,
                           @IntRange(from = 0) final long triggerTime,
                           @IntRange(from = 0) final long delay) {

        mTriviaGame = triviaGame;
        mTriggerTime = triggerTime;
        mStartDelay = delay;

        // Replaces the 1000 default; each question's score starts from this value in nextQuestion.
        mQuestionMaxScore = TriviaGameUtils.calculateMaxScore(mTriviaGame);

        mCurrentQuestion = INVALID_QUESTION_NUMBER;
        mSelectedAnswer = NOT_SELECTED_ANSWER;
        mTotalScore = 0;

        initColors();
        prepareGap();

        nextQuestion(0);
    }

    private void scheduleSponsorView(@IntRange(from = 0) int question) {

        // Offset of this question from the game start: the title time of this and every earlier
        // question, the display time and reveal pause of each earlier question, and the first
        // question's extra second after question 0. With 3000 ms titles and 10000 ms questions,
        // question 2 starts at 3*3000 + 2*10000 + 2*2000 + 1000 = 34000 ms.
        long questionStart = (question + 1) * mTriviaGame.getQuestionTitleDisplayDuration()
                + question * mTriviaGame.getQuestionDisplayDuration()
                + question * REVEAL_ANSWER_DELAY
                + (question > 0 ? FIRST_QUESTION_START_DELAY : 0);

        // Elapsed time since the trigger, minus the start delay and this question's offset. The
        // question waits the time left until its start, and shows at once when the game is late.
        long totalDelay = System.currentTimeMillis() - mTriggerTime - mStartDelay - questionStart;

        // With 30000 ms elapsed for question 2 above, totalDelay is -4000 and the question shows
        // in 4000 ms; a positive totalDelay is clamped to 0.
        mMainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                showQuestion();
            }
        }, Math.max(0, -totalDelay));
    }

    /**
     * Move to the next question
     *
     * @param questionNumber The question number
     */
    private void nextQuestion(@IntRange(from = 0) final int questionNumber) {
        // Steps posted to the handler or run by timers check isAdded first, since the view may
        // already be gone.
        if (!isAdded()) {
            return;
        }

        initCountDownColors();

        // The vibration are prepared again in each new question. It start with the biggest one
        mNextVibration = 0;
        mEnding = false;

        mSelectedAnswer = NOT_SELECTED_ANSWER;

        mCurrentQuestion = questionNumber;

        // The question score restarts at the game maximum and falls only while the timer runs with
        // no selection.
        mQuestionScore = mQuestionMaxScore;

        // Reaching the question count ends the game; this is how mNextQuestionTask stops after the
        // last question.
        if (mCurrentQuestion >= mTriviaGame.getQuestions().size()) {
            finishGame();
        } else {
            showGapLayout();

            scheduleSponsorView(mCurrentQuestion);
        }
    }

    private void showQuestion() {
        if (!isAdded()) {
            return;
        }

        final Question question = mTriviaGame.getQuestions().get(mCurrentQuestion);
        final int duration = (int) mTriviaGame.getQuestionDisplayDuration();

        // The max is the duration in ms, so the elapsed milliseconds from updateQuestionProgress
        // map directly onto the bar.
        mCountDownBar.setMax(duration);
        mCountDownBar.setTimeExpiringTimeout((int) (duration * COUNT_DOWN_EXPIRING_SECTION));
        mCountDownBar.setProgress(0);
        mCountDownBar.setSecondaryProgress(duration);

        final String questionNumberText = getString(R.string.trivia_question_number_template, mCurrentQuestion + 1);
        mQuestionNumberText.setText(questionNumberText);
        mQuestionText.setText(question.getQuestion());
        mAnswersView.setAnswers(question.getAnswers());

        mQuestionLayout.setVisibility(View.VISIBLE);
        mQuestionGapLayout.setVisibility(View.GONE);

        if (mCurrentQuestion == 0) {
            // Delay the first question in 1s to give time the question appears on screen
            mMainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    launchQuestionTimer(duration);
                }
            }, FIRST_QUESTION_START_DELAY);
        } else {
            launchQuestionTimer(duration);
        }
    }

    /**
     * Torch and sound start here rather than in showQuestion, so they begin with the timer,
     * including after the first question's delay.
     */
    private void launchQuestionTimer(int duration) {
        // Resume the light effects before count down start
        getCameraController().turnTorchOn();
        SoundPlayer.play(2, true);

        // Start new question progress
        startCountDown(duration);
    }

    private void showGapLayout() {
        if (!isAdded()) {
            return;
        }

        // Shows the running total, which onQuestionTimeout has updated before posting this
        // question.
        mGapScoreView.setScore(mTotalScore);

        final String questionNumberText = getString(R.string.trivia_question_number_template, mCurrentQuestion + 1);
        mGapQuestionNumber.setText(questionNumberText);

        // With three titles, the fourth question (index 3) gets the trivia_question_title_more
        // text.
        final String title = mCurrentQuestion < mQuestionTitles.length ? mQuestionTitles[mCurrentQuestion] :
                getString(R.string.trivia_question_title_more);

        mGapQuestionTitle.setText(title);

        mQuestionLayout.setVisibility(View.GONE);
        mQuestionGapLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Finish the game
     * No more question to show. Show the form and wait for the result
     */
    private void finishGame() {
        if (!isAdded()) {
            return;
        }

        // Stop light effects
        getCameraController().cancelFlashing();
        getCameraController().turnTorchOff();

        // The expiring color is switched off and the bar is set full so it stays steady until the
        // loading timer resets it.
        mCountDownBar.disableTimeExpiring();
        refreshFormButtonText();

        // One loading message is chosen at random; it sits in the question-number slot until a
        // rank result hides it.
        final Random r = new Random(System.currentTimeMillis());
        final String[] messages = getResources().getStringArray(R.array.trivia_loading_messages);
        final String message = messages[r.nextInt(messages.length)];

        mQuestionNumberText.setText(message);
        mQuestionNumberText.setVisibility(View.VISIBLE);
        mQuestionNumberDots.setVisibility(View.VISIBLE);

        mCountDownBar.setMax(DUMB_COUNT_DOWN_PROGRESS);
        mCountDownBar.setProgress(DUMB_COUNT_DOWN_PROGRESS);

        // Cancels any question timer still running, so its finish cannot judge a question after
        // the game has ended.
        resetCountDown();

        mScoreView.setScore(mTotalScore);
        mQuestionText.setText(mTriviaGame.getResultViewTitleCalculating());

        // The rank request carries the final total; its answer reaches mWinnerObserver.
        mScoreViewModel.requestTriviaRank(mCueData, mTriviaGame.getService(), mTotalScore, mTriviaGame.getNumberOfWinners());

        mAnswersView.setVisibility(View.GONE);

        mFormView.setVisibility(View.VISIBLE);

        startLoadingTimer();
    }

    private void submitForm() {
        // All three fields are checked on every attempt, so each invalid field shows its error at
        // once; a valid field has its error cleared and its error slot disabled.
        boolean noErrors = true;
        final String fullName = mFormFullname.getText().toString();
        final String email = mFormEmail.getText().toString();
        final String phone = mFormPhone.getText().toString();

        if (TextUtils.isEmpty(fullName)) {
            mFormFullnameLayout.setError(getText(R.string.trivia_form_fullname_error));
            noErrors = false;
        } else {
            mFormFullnameLayout.setError(null);
            mFormFullnameLayout.setErrorEnabled(false);
        }

        // Email and phone must each be non-empty and match the platform's email and phone
        // patterns.
        if (!TextUtils.isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            mFormEmailLayout.setError(null);
            mFormEmailLayout.setErrorEnabled(false);
        } else {
            mFormEmailLayout.setError(getText(R.string.trivia_form_email_error));
            noErrors = false;
        }

        if (!TextUtils.isEmpty(phone) && Patterns.PHONE.matcher(phone).matches()) {
            mFormPhoneLayout.setError(null);
            mFormPhoneLayout.setErrorEnabled(false);
        } else {
            mFormPhoneLayout.setError(getText(R.string.trivia_form_phone_error));
            noErrors = false;
        }

        // The button stays disabled until mFormDataObserver reports the outcome.
        if (noErrors) {

            mScoreViewModel.requestTriviaScore(mTriviaGame.getService(), fullName, email, phone);

            mSubmitForm.setEnabled(false);
        }
    }

    /**
     * Start the timer in the count down and updates the progress bar
     *
     * @param duration Duration of the timer in milliseconds
     */
    private void startCountDown(@IntRange(from = 100) final long duration) {
        // Cancelling first keeps only one question timer alive.
        resetCountDown();
        // Ticks every 5 ms; onTick updates the score and effects, and onFinish judges the answer.
        mCountDownTimer = new CountDownTimer(duration, COUNT_DOWN_INTERVAL) {
            @Override
            public void onTick(long millisUntilFinished) {
                updateQuestionProgress(millisUntilFinished, duration);
            }

            @Override
            public void onFinish() {
                onQuestionTimeout();
            }
        };
        mCountDownTimer.start();
    }

    private void resetCountDown() {
        if (mCountDownTimer != null) {
            mCountDownTimer.cancel();
            mCountDownTimer = null;
        }
    }

    /**
     * Update the count down in the current question timer
     *
     * @param millisUntilFinished The progress of the timer in millis (the progress is counted backwards)
     * @param duration            The duration of the progress
     */
    private void updateQuestionProgress(final long millisUntilFinished, @IntRange(from = 100) final long duration) {
        if (!isAdded()) {
            return;
        }

        mQuestionScore = calculateQuestionScore(millisUntilFinished, duration);

        // Change the progress based on the elapsed time (counting forward)
        mCountDownBar.setProgress((int) (duration - millisUntilFinished));

        // At most one threshold fires per tick: with 2995 ms left and index 0, 3000 >= 2995
        // vibrates and moves on to 2000. The array must stay in descending order for this walk to
        // work.
        if (mNextVibration < VIBRATION_TIMEOUTS.length && VIBRATION_TIMEOUTS[mNextVibration] >= millisUntilFinished) {
            FlashEffects.vibrate(requireContext());
            mNextVibration++;
        }

        // The strobe starts once, when 3000 ms or less remain.
        if (ENDING_ANSWER_TIMEOUT >= millisUntilFinished && !mEnding) {
            onTimeExpiring();
        }

        if (mSelectedAnswer == NOT_SELECTED_ANSWER) {
            // So the user is slower in the selection removing the bar is more visible to press the user
            mScoreView.setScore(mQuestionScore);
        }
    }

    private void onQuestionTimeout() {
        if (!isAdded()) {
            return;
        }

        getCameraController().stopFlashing();

        // The bar is filled here because the last tick may come before the full duration has
        // passed.
        mCountDownBar.setProgress(mCountDownBar.getMax());

        final Question question = mTriviaGame.getQuestions().get(mCurrentQuestion);

        final int correctAnswer = question.getCorrectAnswer();

        // Only an exact index match adds the frozen question score to the total.
        final boolean success = correctAnswer == mSelectedAnswer;

        if (!success) {
            // No add score to the total score
            onIncorrectAnswer();
            // Show the user the 0 points received
            mScoreView.setScore(0);
        } else {
            mTotalScore += mQuestionScore;
            onCorrectAnswer();
        }

        mAnswersView.showResult(mSelectedAnswer, correctAnswer);

        // The reveal pause posted here is the same one scheduleSponsorView adds for each earlier
        // question.
        mMainHandler.postDelayed(mNextQuestionTask, REVEAL_ANSWER_DELAY);
    }

    /**
     * Calculates the score for  a question. This is calculated when the answer is not selected
     * by the user. This way if the user is quicker to select the answer the score is bigger
     *
     * @param millisUntilFinished Milliseconds until the timer finish
     * @param duration            Duration of the question timer in milliseconds
     * @return Updated score of the question.
     */
    private int calculateQuestionScore(final long millisUntilFinished, long duration) {
        if (mSelectedAnswer == NOT_SELECTED_ANSWER) {
            // The score is linear in the time left: with a max of 1000 and 6000 of 10000 ms left
            // it is 600. The product is computed as a float and the cast truncates.
            mQuestionScore = (int) (((float) mQuestionMaxScore * millisUntilFinished) / duration);
        }

        // Once an answer is chosen, the stored score is returned unchanged.
        return mQuestionScore;
    }

    private void onCorrectAnswer() {
        getCameraController().turnTorchOn();
        SoundPlayer.play(3, false);
    }

    private void onIncorrectAnswer() {
        getCameraController().turnTorchOff();
        SoundPlayer.play(4, false);
    }

    private void onTimeExpiring() {
        // Strobes from now for 3000 ms in 50 ms periods; onQuestionTimeout stops the flashing.
        getCameraController().scheduleFlashBlink(0, ENDING_ANSWER_TIMEOUT, ENDING_STROBE_PERIOD);
        mEnding = true;
    }

    private void startLoadingTimer() {
        resetLoadingTimes();

        initCountDownColors();

        // The loading bar lasts the rank query delay from the latest CUE data, so mCueData must
        // already have arrived.
        final int duration = (int) mCueData.getRankQueryDelayTime();

        mCountDownBar.setMax(duration);
        mCountDownBar.setSecondaryProgress(duration);

        mLoadingTimer = new CountDownTimer(duration, COUNT_DOWN_INTERVAL) {
            @Override
            public void onTick(final long millisUntilFinished) {
                // Dot count grows as time runs down: 1750 ms left gives step 3 and no dots, 1200
                // ms gives step 2 and one dot, 300 ms gives step 0 and three dots.
                final long step = (millisUntilFinished / LOADING_RESULT_INTERVAL);
                final int dots = (int) (step % DOTS_NUMBER);

                // A new char array holds NUL characters, so replacing them yields that many dots.
                final String dotsText = new String(new char[DOTS_NUMBER - dots - 1]).replace('\0', '.');

                mQuestionNumberDots.setText(dotsText);

                mCountDownBar.setProgress((int) (duration - millisUntilFinished));
            }

            @Override
            public void onFinish() {
                // Stops every sound when loading ends, including the one started with the question
                // timer.
                SoundPlayer.stopAll();

                mCountDownBar.setProgress(mCountDownBar.getMax());
            }
        };

        mLoadingTimer.start();
    }

    private void resetLoadingTimes() {
        if (mLoadingTimer != null) {
            mLoadingTimer.cancel();
            mLoadingTimer = null;
        }
    }

    /**
     * Direct the user to the win or loose screen URL.
     * Notifies the listener.
     */
    private void gotoPrize() {
        // Without a rank the button does nothing, since the coupon choice depends on it.
        if (mWinner == null) {
            return;
        }

        if (!isAdded()) {
            return;
        }

        final String couponURL = mWinner ? mTriviaGame.getWinnerCouponURL() : mTriviaGame.getLoserCouponURL();

        // With no coupon for this result the screen just closes, and the host is not told.
        if (couponURL == null) {
            goBack();
            return;
        }

        TriviaGameUtils.claimCoupon(requireContext(), couponURL);

        if (mListener != null) {
            mListener.onTriviaGameEnded(mWinner);
        }

        goBack();
    }

    /**
     * The button is disabled only while a successful submission waits for the rank; in every other
     * state it can be pressed.
     */
    private void refreshFormButtonText() {
        int messageResID = getResultMessage(mSubmitted, mWinner);

        final boolean couponCompleted = mWinner == null;

        if (mSubmitted && couponCompleted) {
            mSubmitForm.setEnabled(false);
        } else {
            mSubmitForm.setEnabled(true);
        }

        mSubmitForm.setText(messageResID);
    }

    /**
     * Picks the button text from submission and rank. Before a rank, it reads as submitted once
     * the form is sent. A winner gets the claim wording with a winner coupon URL. A loser, or a
     * player not yet ranked who has not submitted, needs both URLs for it. Unsubmitted states
     * offer to submit, with the claim wording when those URLs allow.
     */
    @StringRes
    private int getResultMessage(final boolean submitted, final Boolean winner) {

        final String winnerCouponURL = mTriviaGame.getWinnerCouponURL();
        final String loserCouponURL = mTriviaGame.getLoserCouponURL();

        final boolean couponCompleted = winner == null;
        final boolean isWinner = winner != null && winner;

        if (couponCompleted && !submitted) {
            return winnerCouponURL != null && loserCouponURL != null ?
                    R.string.trivia_form_result_submit_and_claim :
                    R.string.trivia_form_result_submit;
        } else if (couponCompleted) {
            return R.string.trivia_form_result_submitted;
        } else if (isWinner && !submitted) {
            return winnerCouponURL != null ?
                    R.string.trivia_form_result_submit_and_claim :
                    R.string.trivia_form_result_submit;
        } else if (isWinner) {
            return winnerCouponURL != null ?
                    R.string.trivia_form_result_claim :
                    R.string.trivia_form_result_continue;
        } else if (!submitted) {
            return winnerCouponURL != null && loserCouponURL != null ?
                    R.string.trivia_form_result_submit_and_claim :
                    R.string.trivia_form_result_submit;
        }

        return winnerCouponURL != null && loserCouponURL != null ?
                R.string.trivia_form_result_claim :
                R.string.trivia_form_result_continue;
    }
}
