/*
 * Tests the rank polling in TriviaScoreRepository against local servers started before each test.
 * submit posts a score for a service under a new device id, and every RankResult posted back is
 * collected in results. The tests cover a score ranked on the first poll, a score polled until it
 * is ranked, and polling that gives up at the timeout with an unranked Integer.MIN_VALUE rank.
 * They also cover a zero fifth PollingConfig argument, and a null device id that yields a single
 * null result.
 */
package com.selrodor.live;

import static com.bridania.bet.Waits.play;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.bridania.bet.LocalServers;
import com.selrodor.live.repository.TriviaScoreRepository;
import com.selrodor.live.repository.TriviaScoreRepository.PollingConfig;
import com.selrodor.live.repository.TriviaScoreRepository.RankResult;
import com.selrodor.live.repository.TriviaScoreRepository.ScoreSubmission;
import com.selrodor.live.repository.TriviaScoreRepository.ScoreTask;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * The rank polling's paths against the stub's leaderboard: services 990 and 991 are ranked only
 * 1.5 s and 10 min after their first score (stubs/data/cue/trivia/ranking_delays.properties).
 */
@RunWith(RobolectricTestRunner.class)
public class TriviaScoreRepositoryTest {

    /**
     * Holds the posted results in order, and the tests read it after advancing the looper with
     * play.
     */
    private final List<RankResult> results = new ArrayList<>();
    private TriviaScoreRepository repository;

    @Before
    public void startWorker() throws Exception {
        LocalServers.start();
        repository = new TriviaScoreRepository(RuntimeEnvironment.getApplication());
        repository.startWorker();
    }

    private void submit(int serviceId, long score, int threshold, long timeout) {
        // nanoTime gives each call its own device id, so scores from earlier tests or runs do not
        // match.
        String device = "poller-" + System.nanoTime();
        // The long score is cast to int, so only values within int range arrive unchanged.
        repository.submitScore(new ScoreTask(new PollingConfig("trivia", threshold, 100, 200, 50, timeout),
                new ScoreSubmission(serviceId, (int) score, device, 0))).observeForever(results::add);
    }

    @Test
    public void firstPollRanksTheScore() throws Exception {
        // Another player holding Integer.MAX_VALUE on service 105 means the score of 10 ranks
        // second or lower.
        ContestTest.otherPlayerScores(105, "leader-" + System.nanoTime(), Integer.MAX_VALUE);
        submit(105, 10, 1, 1000);
        play(400);
        assertEquals(1, results.size());
        assertTrue(results.get(0).getRank().getRank() >= 2);
        // With a threshold of 1, a rank of 2 or lower is not qualified.
        assertFalse(results.get(0).isQualified());
    }

    @Test
    public void notRankedYetIsPolledAgainUntilRanked() throws Exception {
        submit(990, 10, 100, 5000);
        // At 1 s service 990 is not ranked yet, since it ranks 1.5 s after its first score, so
        // nothing is posted; by 2.5 s a later poll posts one qualified result.
        play(1000);
        assertTrue(results.isEmpty());
        play(1500);
        assertEquals(1, results.size());
        assertTrue(results.get(0).isQualified());
    }

    @Test
    public void pollingGivesUpUnrankedAfterTheTimeout() throws Exception {
        // Service 991 ranks only after 10 min, so the 800 ms timeout ends polling within 1.5 s and
        // posts one unranked result.
        submit(991, 10, 100, 800);
        play(1500);
        assertEquals(1, results.size());
        assertEquals(Integer.MIN_VALUE, results.get(0).getRank().getRank());
        assertFalse(results.get(0).isQualified());
    }

    @Test
    public void aZeroJitterBoundStillPolls() throws Exception {
        // Same as the first-poll case except that the fifth PollingConfig argument is 0 instead of
        // 50.
        repository.submitScore(new ScoreTask(new PollingConfig("trivia", 1, 100, 200, 0, 1000),
                new ScoreSubmission(105, 10, "poller-" + System.nanoTime(), 0))).observeForever(results::add);
        play(400);
        assertEquals(1, results.size());
    }

    @Test
    public void aRejectedSubmissionPostsNothingToRank() throws Exception {
        // With a null device id the repository posts null instead of a RankResult.
        repository.submitScore(new ScoreTask(new PollingConfig("trivia", 1, 100, 200, 50, 1000),
                new ScoreSubmission(105, 10, null, 0))).observeForever(results::add);
        play(500);
        assertEquals(1, results.size());
        assertNull(results.get(0));
    }
}
