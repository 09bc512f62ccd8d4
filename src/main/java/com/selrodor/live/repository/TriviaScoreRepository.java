/*
 * Submits a trivia score, polls a leaderboard for the resulting rank, and sends user details to
 * web endpoints as JSON POST requests through OkHttp. Score work runs on a private HandlerThread:
 * startWorker must run before submitScore, and stopWorker ends it and drops any scheduled polls.
 * After an accepted submission the first poll is deferred by a base delay plus random jitter, and
 * later polls repeat every retry interval until the leaderboard answers or the timeout, counted
 * from the start of the submission, passes. Every rank outcome goes to one shared LiveData, and
 * user-detail outcomes go to another.
 */
package com.selrodor.live.repository;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;

import androidx.annotation.IntRange;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.LiveData;

import com.selrodor.live.R;
import com.selrodor.live.analytics.Analytics;
import com.selrodor.live.analytics.AnalyticsEvent;
import com.selrodor.live.utils.AppExecutors;
import com.selrodor.live.viewmodel.ResultLiveData;
import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.io.IOException;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class TriviaScoreRepository {
    /**
     * All four times are milliseconds, compared with System.currentTimeMillis and passed to
     * postDelayed; a rank at or below rankThreshold counts as qualified, and the serviceType
     * "trivia" alone triggers the timeout analytics event.
     */
    public static class PollingConfig {
        final String serviceType;
        final int rankThreshold;
        final long retryInterval;
        final long timeout;

        /**
         * baseDelay is the target wait from submission start to the first poll; jitterBound is the
         * exclusive upper bound of random extra wait, and zero or less adds none.
         */
        private final long baseDelay;
        private final long jitterBound;

        public PollingConfig(@NonNull String serviceType,
                             int rankThreshold,
                             long baseDelay,
                             long retryInterval,
                             long jitterBound,
                             long timeout) {
            this.serviceType = serviceType;
            this.rankThreshold = rankThreshold;
            this.baseDelay = baseDelay;
            this.retryInterval = retryInterval;
            this.jitterBound = jitterBound;
            this.timeout = timeout;
        }
    }

    /**
     * Pairs the polling settings with the score, both read by the worker task that submitScore
     * posts.
     */
    public static class ScoreTask {
        private final PollingConfig config;
        private final ScoreSubmission submission;

        public ScoreTask(PollingConfig config, ScoreSubmission submission) {
            this.config = config;
            this.submission = submission;
        }
    }

    /**
     * Serialized by Gson as the submit-score request body under the keys given in the annotations.
     */
    public static class ScoreSubmission {
        @SerializedName("serviceId") @NonNull final int serviceId;
        @SerializedName("score") private final int score;
        @SerializedName("deviceId") @NonNull final String deviceId;
        @SerializedName("triviaGameLastModified") private final long lastModified;

        public ScoreSubmission(@NonNull int serviceId,
                               @IntRange(from = 0) int score,
                               @NonNull String deviceId,
                               @IntRange(from = 0) long lastModified) {
            this.serviceId = serviceId;
            this.score = score;
            this.deviceId = deviceId;
            this.lastModified = lastModified;
        }
    }

    /**
     * Parsed from the leaderboard reply, where the key "of" holds the number of ranked entries.
     */
    public static class Rank {
        @SerializedName("rank") final int rank;
        @SerializedName("of") private final int total;

        /**
         * Integer.MIN_VALUE would pass the threshold test, so every unranked result is wrapped
         * with qualified set to false explicitly.
         */
        public static Rank unranked() {
            return new Rank(Integer.MIN_VALUE, 0);
        }

        public Rank(int rank, int total) {
            this.rank = rank;
            this.total = total;
        }

        public int getRank() {
            return rank;
        }

        public int getTotal() {
            return total;
        }
    }

    /**
     * Carries a rank together with whether it met the threshold, so observers need not know the
     * threshold.
     */
    public static class RankResult {
        @NonNull private final Rank rank;
        private final boolean qualified;

        RankResult(@NonNull Rank rank, boolean qualified) {
            this.rank = rank;
            this.qualified = qualified;
        }

        @NonNull public Rank getRank() {
            return rank;
        }

        public boolean isQualified() {
            return qualified;
        }
    }

    /**
     * Serialized as the body of the user-details POST, with the same device and service ids as the
     * score submission.
     */
    public static class UserDetails {
        @SerializedName("name") @NonNull private final String name;
        @SerializedName("email") @NonNull private final String email;
        @SerializedName("phone") @NonNull private final String phone;
        @SerializedName("deviceId") @NonNull private final String deviceId;
        @SerializedName("serviceId") @NonNull private final int serviceId;

        public UserDetails(@NonNull String name,
                           @NonNull String email,
                           @NonNull String phone,
                           @NonNull String deviceId,
                           @NonNull int serviceId) {
            this.name = name;
            this.email = email;
            this.phone = phone;
            this.deviceId = deviceId;
            this.serviceId = serviceId;
        }
    }

    /**
     * Body of every leaderboard poll; only the service id and device id identify the submitted
     * score.
     */
    static final class RankRequest {
        @SerializedName("serviceId") @NonNull private final int serviceId;
        @SerializedName("deviceId") @NonNull private final String deviceId;

        RankRequest(@NonNull int serviceId, @NonNull String deviceId) {
            this.serviceId = serviceId;
            this.deviceId = deviceId;
        }
    }

    /**
     * Content type shared by the submit, poll and user-details request bodies.
     */
    static final MediaType JSON_MEDIA_TYPE =
            MediaType.parse("application/json; charset=utf-8");

    @NonNull final Context appContext;
    /**
     * Non-null only between startWorker and stopWorker; submitScore does nothing while it is null.
     */
    @Nullable
    Handler handler;
    /**
     * The same instance is returned by every submitScore call, so its observers see the outcome of
     * whichever submission finished last.
     */
    final ResultLiveData<RankResult> rankResult = new ResultLiveData<>();
    private final ResultLiveData<Boolean> detailsResult = new ResultLiveData<>();
    final Gson gson = new Gson();

    /**
     * Source of the jitter added before the first leaderboard poll.
     */
    private final Random random = new Random(System.currentTimeMillis());

    /**
     * All three endpoints come from string resources when the repository is constructed.
     */
    private final String submitScoreUrl;
    final String leaderboardUrl;
    private final String userDetailsUrl;

    public TriviaScoreRepository(@NonNull Context context) {
        this.appContext = context.getApplicationContext();
        this.submitScoreUrl = context.getString(R.string.cue_trivia_submit_score_url);
        this.leaderboardUrl = context.getString(R.string.cue_trivia_leaderboard_url);
        this.userDetailsUrl = context.getString(R.string.cue_trivia_user_details_url);
    }

    /**
     * Quitting the previous looper first means a second call does not leave an older thread
     * running, and any work still queued there is discarded.
     */
    public void startWorker() {
        if (handler != null) {
            handler.getLooper().quit();
        }

        final HandlerThread thread = new HandlerThread("ScoreRepository");
        thread.start();

        handler = new Handler(thread.getLooper());
    }

    /**
     * Removing all callbacks cancels any scheduled leaderboard poll before the looper quits; a
     * request already in progress still finishes.
     */
    public void stopWorker() {
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
            handler.getLooper().quit();
            handler = null;
        }
    }

    /**
     * Without a started worker the shared LiveData is returned unchanged and nothing is submitted.
     */
    public LiveData<RankResult> submitScore(@NonNull final ScoreTask task) {
        if (handler == null) {
            return rankResult;
        }

        handler.post(new Runnable() {
            @Override
            public void run() {
                // Start timestamp of the submission, used both to shorten the first delay and to
                // measure the polling timeout.
                final long duration = System.currentTimeMillis();

                try {
                    final ScoreSubmission _submission = task.submission;
                    final PollingConfig _config = task.config;

                    // Create the request body
                    String json = gson.toJson(_submission);

                    // A client with 30-second connect, read and write timeouts is built for each
                    // request.
                    OkHttpClient client = new OkHttpClient.Builder()
                            .connectTimeout(30, TimeUnit.SECONDS)
                            .readTimeout(30, TimeUnit.SECONDS)
                            .writeTimeout(30, TimeUnit.SECONDS)
                            .build();

                    // Prepare the HTTP request
                    Request request = new Request.Builder()
                            .post(RequestBody.create(JSON_MEDIA_TYPE, json))
                            .url(submitScoreUrl)
                            .build();

                    // Execute the request
                    Response response = client.newCall(request).execute();
                    // Only the status is read, so the response is closed at once.
                    response.close();

                    // A rejected submission posts null, unlike a polling failure, which posts an
                    // unranked result; observers have to handle both.
                    if (!response.isSuccessful()) {
                        rankResult.postValue(null);
                        return;
                    }

                    // Example: baseDelay 3000, request took 800 ms, jitterBound 500 gives 2200
                    // plus 0 to 499, so the first poll waits 2200 to 2699 ms; a request slower
                    // than baseDelay yields a negative delay, which postDelayed treats as no wait.
                    final long delay = (System.currentTimeMillis() - duration);
                    final long deferDelay = _config.baseDelay - delay +
                            (_config.jitterBound > 0 ? random.nextInt((int) _config.jitterBound) : 0);

                    // stopWorker may have run during the request; then no polling starts.
                    final Handler pollHandler = handler;
                    if (pollHandler == null) {
                        return;
                    }

                    // Poll the leaderboard for the rank until it arrives or the timeout passes
                    pollHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // An IOException while polling ends the loop as unranked, as the
                            // timeout does.
                            try {

                                // A new request and client are built on every poll, since this
                                // runnable reposts itself.
                                RankRequest rankRequest =
                                        new RankRequest(_submission.serviceId, _submission.deviceId);

                                String json = gson.toJson(rankRequest);

                                OkHttpClient client = new OkHttpClient.Builder()
                                        .connectTimeout(30, TimeUnit.SECONDS)
                                        .readTimeout(30, TimeUnit.SECONDS)
                                        .writeTimeout(30, TimeUnit.SECONDS)
                                        .build();

                                Request request = new Request.Builder()
                                        .post(RequestBody.create(JSON_MEDIA_TYPE, json))
                                        .url(leaderboardUrl)
                                        .build();

                                Response response = client.newCall(request).execute();

                                // Only status 200 counts as an answer; any other code means the
                                // rank is not ready yet.
                                if (!response.isSuccessful() || response.code() != 200) {
                                    response.close();
                                    // Elapsed time is measured from the submission start, not the
                                    // first poll, so the delay before polling uses up part of the
                                    // timeout.
                                    if ((System.currentTimeMillis() - duration) > _config.timeout) {
                                        // A timeout of a trivia service produces an analytics event
                                        if (_config.serviceType.equals("trivia")) {
                                            Analytics.trackEvent(appContext, new AnalyticsEvent.Builder("trivia_timeout")
                                                    .addProperty("service", String.valueOf(_submission.serviceId))
                                                    .build());
                                        }

                                        // Reaching the timeout ends the loop with an unranked,
                                        // unqualified result.
                                        rankResult.postValue(new RankResult(Rank.unranked(), false));
                                    } else if (handler != null) {
                                        // Reposting this same runnable continues the loop; once
                                        // stopWorker clears the field no further poll is
                                        // scheduled.
                                        pollHandler.postDelayed(this, _config.retryInterval);
                                    }

                                    return;
                                }

                                // Reading the body as a string also closes it; for example
                                // {"rank":3,"of":120} parses to rank 3 of 120.
                                String body = response.body().string();
                                Rank result = gson.fromJson(body, Rank.class);

                                // With a rankThreshold of 10, rank 3 qualifies while rank 11 does
                                // not.
                                boolean shouldShow = (result.rank <= _config.rankThreshold);
                                rankResult.postValue(new RankResult(result, shouldShow));

                            } catch (IOException ioException) {
                                // Connection errors end the polling unranked
                                rankResult.postValue(new RankResult(Rank.unranked(), false));
                            }
                        }
                    }, deferDelay);
                } catch (IOException e) {
                    // A submission that fails to connect posts null, as a rejected one does
                    rankResult.postValue(null);
                }
            }
        });

        return rankResult;
    }

    /**
     * Runs on the disk executor rather than the score worker, so it needs no startWorker;
     * connection failures post nothing, leaving the shared LiveData with its earlier value.
     */
    public LiveData<Boolean> submitUserDetails(@NonNull final UserDetails details) {
        AppExecutors.getInstance().getDiskExecutor().execute(new Runnable() {
            @Override
            public void run() {
                try {

                    // Create the request body
                    String json = gson.toJson(details);

                    OkHttpClient client = new OkHttpClient.Builder()
                            .connectTimeout(30, TimeUnit.SECONDS)
                            .readTimeout(30, TimeUnit.SECONDS)
                            .writeTimeout(30, TimeUnit.SECONDS)
                            .build();

                    // Prepare the HTTP request
                    Request request = new Request.Builder()
                            .post(RequestBody.create(JSON_MEDIA_TYPE, json))
                            .url(userDetailsUrl)
                            .build();

                    // Execute the request
                    Response response = client.newCall(request).execute();

                    // Any 2xx status posts true and any other status posts false.
                    detailsResult.postValue(response.isSuccessful());
                    response.close();

                } catch (IOException e) {
                    // Connection errors are ignored
                }
            }
        });

        return detailsResult;
    }
}
