/*
 * Submits trivia and light show scores and user details, and exposes the rank and submission
 * results. A rank request builds a score submission from the service and this device's id, plus a
 * polling config from the CUE data's timing values. A switchMap hands that task to
 * TriviaScoreRepository, and user details follow a second switchMap. startPolling and stopPolling
 * start and stop the repository worker, separately from the requests.
 */
package com.selrodor.live.viewmodel;

import android.app.Application;

import androidx.annotation.IntRange;
import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.arch.core.util.Function;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Transformations;

import com.selrodor.live.model.CUEData;
import com.selrodor.live.model.CUEService;
import com.selrodor.live.repository.TriviaScoreRepository;
import com.selrodor.live.utils.media.CueHelper;

import java.util.Random;

public class CUEScoreViewModel extends AndroidViewModel {
    @NonNull
    private final String deviceId;

    @NonNull
    private TriviaScoreRepository scoreRepository;

    @NonNull
    private final MutableLiveData<TriviaScoreRepository.ScoreTask> rankRequests = new MutableLiveData<>();

    @NonNull
    private final LiveData<TriviaScoreRepository.RankResult> rankResults = Transformations.switchMap(rankRequests,
            new Function<TriviaScoreRepository.ScoreTask, LiveData<TriviaScoreRepository.RankResult>>() {
        @Override
        public LiveData<TriviaScoreRepository.RankResult> apply(@NonNull TriviaScoreRepository.ScoreTask input) {
            // A newer rank request replaces this result source, so only the latest rank task
            // reports to rankResults.
            return scoreRepository.submitScore(input);
        }
    });

    @NonNull
    private final MutableLiveData<TriviaScoreRepository.UserDetails> triviaRequests = new MutableLiveData<>();

    @NonNull
    private final LiveData<Boolean> triviaResults = Transformations.switchMap(triviaRequests,
            new Function<TriviaScoreRepository.UserDetails, LiveData<Boolean>>() {
        @Override
        public LiveData<Boolean> apply(@NonNull TriviaScoreRepository.UserDetails input) {
            // Returns whether the details were submitted; a newer request replaces this source.
            return scoreRepository.submitUserDetails(input);
        }
    });

    @NonNull
    private final Random random;

    public CUEScoreViewModel(@NonNull final Application application) {
        super(application);

        deviceId = CueHelper.getAndroidId(application);
        scoreRepository = new TriviaScoreRepository(application);

        // Seeded with the clock; it supplies the scores for light show rank requests.
        random = new Random(System.currentTimeMillis());
    }

    public void startPolling() {
        scoreRepository.startWorker();
    }

    public void stopPolling() {
        scoreRepository.stopWorker();
    }

    @NonNull
    public LiveData<TriviaScoreRepository.RankResult> getRankResults() {
        return rankResults;
    }

    @NonNull
    public LiveData<Boolean> getTriviaResults() {
        return triviaResults;
    }

    @MainThread
    public void requestLightShowRank(@NonNull CUEData cueData,
                                     @NonNull CUEService cueService,
                                     @IntRange(from = 1) int rank) {
        // No score is passed in for light shows, so a random value from 0 to Integer.MAX_VALUE - 1
        // is sent instead.
        final int score = random.nextInt(Integer.MAX_VALUE);
        enqueueRankQuery(cueData, cueService, "lightshow", score, rank);
    }

    @MainThread
    public void requestTriviaRank(@NonNull CUEData cueData,
                                  @NonNull CUEService cueService,
                                  @IntRange(from = 0) int score,
                                  @IntRange(from = 1) int rank) {
        // For example, score 7 and rank 3 become a submission with score 7 and a config with app
        // type "trivia" and rank 3.
        enqueueRankQuery(cueData, cueService, "trivia", score, rank);
    }

    @MainThread
    private void enqueueRankQuery(@NonNull CUEData cueData,
                                  @NonNull CUEService cueService,
                                  @NonNull String appType,
                                  @IntRange(from = 0) int score,
                                  @IntRange(from = 1) int rank) {
        // The service's modified date is sent with its id, the score and the device id.
        final TriviaScoreRepository.ScoreSubmission submission = new TriviaScoreRepository.ScoreSubmission(
                cueService.getId(), score, deviceId, cueService.getModifiedDate()
        );

        // Four timing values come from the CUE data in this order: rank query delay, retry
        // interval, trivia max delay and ranker query timeout. They must line up with
        // PollingConfig's parameter order.
        final TriviaScoreRepository.PollingConfig config = new TriviaScoreRepository.PollingConfig(
                appType, rank,
                cueData.getRankQueryDelayTime(),
                cueData.getRankQueryRetryInterval(),
                cueData.getTriviaMaxDelayTime(),
                cueData.getRankerQueryTimeout()
        );

        rankRequests.setValue(new TriviaScoreRepository.ScoreTask(config, submission));
    }

    @MainThread
    public void requestTriviaScore(@NonNull CUEService cueService,
                                   @NonNull String name,
                                   @NonNull String email,
                                   @NonNull String phone) {
        // The device id and service id are appended after the name, email and phone fields.
        triviaRequests.setValue(new TriviaScoreRepository.UserDetails(name, email, phone, deviceId, cueService.getId()));
    }
}
