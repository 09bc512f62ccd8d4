package com.selrodor.live.repository;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.selrodor.live.R;
import com.selrodor.live.model.CUEData;
import com.selrodor.live.model.lightshow.LightShow;
import com.selrodor.live.model.selfiecam.SelfieCam;
import com.selrodor.live.model.trivia.TriviaGame;
import com.selrodor.live.utils.AppExecutors;
import com.selrodor.live.utils.media.CacheUrls;
import com.selrodor.live.utils.media.CueHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Counts the media items referenced by the demo content.
 */
public class DemoRepository {
    private Context context;

    public DemoRepository(@NonNull Context context) {
        this.context = context;
    }

    /**
     * Collects the media urls of the demo content in the given app data
     * and counts them.
     *
     * @param appData the app data for which the demo will be enabled
     * @return a LiveData that receives the count
     */
    public LiveData<Integer> countDemoItems(@NonNull final CUEData appData) {
        // Each call gets its own LiveData, which receives exactly one value, posted from the
        // worker thread.
        final MutableLiveData<Integer> result = new MutableLiveData<>();

        // Load the data in a worker
        AppExecutors.getInstance().getDiskExecutor().execute(new Runnable() {
            @Override
            public void run() {
                final Resources res = context.getResources();

                // With a demo key, only items carrying a demo trigger are counted. Otherwise every
                // light show, selfie cam and trivia game is included.
                boolean isCueKey = CueHelper.isDemoKey(context);

                // Compile a set of all urls
                Set<String> urls = new HashSet<>();

                // Demo triggers and the demo track
                String trackUrl = appData.getDemoTriggerLightShow();
                if(!TextUtils.isEmpty(trackUrl)) urls.add(trackUrl);
                trackUrl = appData.getDemoTriggerSelfieCam();
                if(!TextUtils.isEmpty(trackUrl)) urls.add(trackUrl);
                trackUrl = appData.getDemoTriggerTrivia();
                if(!TextUtils.isEmpty(trackUrl)) urls.add(trackUrl);
                trackUrl = appData.getDemoTrackUrl();
                if(!TextUtils.isEmpty(trackUrl)) urls.add(trackUrl);

                // Light shows, limited to the demo triggers for a demo key
                List<LightShow> lightShows = appData.getServices().getLightShows();
                // A null list adds nothing, and the other categories are still collected.
                if(lightShows != null) {
                    String[] cueTriggers = res.getStringArray(R.array.cue_demo_ls_trigger);

                    // Demo triggers from resources plus the one set in the app data
                    final List<String> t =
                            new ArrayList<>(Arrays.asList(cueTriggers));
                    String manualTrigger = appData.getDemoTriggerLightShow();
                    // Only a null trigger is left out here, unlike the trigger urls above, where
                    // empty strings are skipped too.
                    if(manualTrigger != null) {
                        t.add(manualTrigger);
                    }

                    for(LightShow lightShow: lightShows) {
                        // The combined trigger list is consulted only for a demo key.
                        if(!isCueKey || CueHelper.hasAnyTrigger(lightShow, t)) {
                            Set<String> itemUrls =
                                    CacheUrls.collectLightShowUrls(context, lightShow);
                            urls.addAll(itemUrls);
                        }
                    }
                }

                // Selfie cams, limited to the demo triggers for a demo key
                List<SelfieCam> selfieCams = appData.getServices().getSelfieCams();
                if(selfieCams != null) {
                    String[] cueTriggers = res.getStringArray(R.array.cue_demo_sc_trigger);

                    // Demo triggers from resources plus the one set in the app data
                    final List<String> t =
                            new ArrayList<>(Arrays.asList(cueTriggers));
                    String manualTrigger = appData.getDemoTriggerSelfieCam();
                    if(manualTrigger != null) {
                        t.add(manualTrigger);
                    }

                    for(SelfieCam selfieCam: selfieCams) {
                        if(!isCueKey || CueHelper.hasAnyTrigger(selfieCam, t)) {
                            Set<String> itemUrls =
                                    CacheUrls.collectSelfieUrls(context, selfieCam);
                            urls.addAll(itemUrls);
                        }
                    }
                }

                // Trivia games, limited to the demo triggers for a demo key
                List<TriviaGame> triviaGames = appData.getServices().getTriviaGames();
                if(triviaGames != null) {
                    String[] cueTriggers =
                            res.getStringArray(R.array.cue_demo_trivia_trigger);

                    // Demo triggers from resources plus the one set in the app data
                    final List<String> t =
                            new ArrayList<>(Arrays.asList(cueTriggers));
                    String manualTrigger = appData.getDemoTriggerTrivia();
                    if(manualTrigger != null) {
                        t.add(manualTrigger);
                    }

                    for(TriviaGame game: triviaGames) {
                        if(!isCueKey || CueHelper.hasAnyTrigger(game, t)) {
                            Set<String> itemUrls =
                                    CacheUrls.collectTriviaUrls(context, game);
                            urls.addAll(itemUrls);
                        }
                    }
                }

                // Count the collected urls
                int count = CacheUrls.countCachedUrls(context, urls);

                // postValue, because this runs on the disk executor rather than the main thread.
                result.postValue(count);
            }
        });

        return result;
    }
}
