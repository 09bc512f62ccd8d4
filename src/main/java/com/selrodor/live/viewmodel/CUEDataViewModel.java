/*
 * Holds the loaded CUE data and the LiveData chains derived from it. setLoadEnabled pushes a flag
 * into loadRequest, and LoadFlagSwitchFunction reloads from the repository and pairs each result
 * with that flag. The mapping step keeps only the data, posts its demo track URL into
 * demoTrackUrlInput and feeds cueData, whose observer counts demo items before posting. lightShows
 * and triviaGames derive from cueData, while selection downloads and track lookups run from their
 * own inputs. The setters must be called on the main thread.
 */
package com.selrodor.live.viewmodel;

import android.app.Application;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.arch.core.util.Function;
import androidx.core.util.Pair;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MediatorLiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;
import androidx.lifecycle.Transformations;

import com.selrodor.live.model.CUEData;
import com.selrodor.live.model.lightshow.LightShow;
import com.selrodor.live.model.trivia.TriviaGame;
import com.selrodor.live.pair.StringPair;
import com.selrodor.live.repository.CueDataRepository;
import com.selrodor.live.repository.DataDownloader;
import com.selrodor.live.repository.DemoRepository;
import com.selrodor.live.repository.ResourceLoader;
import com.selrodor.live.utils.triggermap.LightShowTriggerMapper;
import com.selrodor.live.utils.triggermap.TriviaGameTriggerMapper;

import java.util.Map;

public class CUEDataViewModel extends AndroidViewModel {
    /**
     * Package-visible so LoadFlagSwitchFunction can call loadData on it.
     */
    @NonNull
    final CueDataRepository cueRepository;

    @NonNull
    private final DemoRepository storageRepository;
    @NonNull
    private final ResourceLoader trackRepository;
    @NonNull
    private final DataDownloader selectionRepository;
    @NonNull
    private final LightShowTriggerMapper lightShowMapper = new LightShowTriggerMapper();
    @NonNull
    private final TriviaGameTriggerMapper triviaMapper = new TriviaGameTriggerMapper();

    @NonNull
    private final MutableLiveData<Boolean> loadRequest = new MutableLiveData<>();
    @NonNull
    private final MutableLiveData<StringPair> selectionInput = new MutableLiveData<>();
    @NonNull
    private final MutableLiveData<String> demoTrackUrlInput = new MutableLiveData<>();

    /**
     * Each setSelection swaps in a new download LiveData, and results from the replaced download
     * stop arriving.
     */
    @NonNull
    private final LiveData<Boolean> selectionResult = Transformations.switchMap(selectionInput,
            new Function<StringPair, LiveData<Boolean>>() {
        @Override
        public LiveData<Boolean> apply(@NonNull StringPair input) {
            return selectionRepository.download(input);
        }
    });
    @NonNull
    private final LiveData<ResourceLoader.ResourceInfo> trackLookup = Transformations.switchMap(demoTrackUrlInput,
            new Function<String, LiveData<ResourceLoader.ResourceInfo>>() {
        @Override
        public LiveData<ResourceLoader.ResourceInfo> apply(@Nullable String input) {
            // Returning null makes switchMap drop the previous lookup source without adding a new
            // one, so trackLookup keeps its last value.
            if (input == null) return null;
            return trackRepository.loadResource(input);
        }
    });
    @NonNull
    private final LiveData<Pair<Boolean, CUEData>> dataWithLoadFlag; // (loadEnabled, data)
    /**
     * Declared before lightShows and triviaGames because their initializers read this field.
     * Declared after them, it would still be null when they read it.
     */
    @NonNull
    private final MediatorLiveData<CUEData> cueData = new MediatorLiveData<>();
    @NonNull
    private final LiveData<Map<String, LightShow>> lightShows = Transformations.map(cueData,
            new Function<CUEData, Map<String, LightShow>>() {
        @Override
        public Map<String, LightShow> apply(CUEData input) {
            // Null data maps to a null map without calling the mapper.
            if (input == null) return null;
            return lightShowMapper.mapTriggers(input);
        }
    });
    @NonNull
    private final LiveData<Map<String, TriviaGame>> triviaGames = Transformations.map(cueData,
            new Function<CUEData, Map<String, TriviaGame>>() {
        @Override
        public Map<String, TriviaGame> apply(CUEData input) {
            if (input == null) return null;
            return triviaMapper.mapTriggers(input);
        }
    });


    public CUEDataViewModel(@NonNull final Application application) {
        super(application);

        cueRepository = new CueDataRepository(application);
        selectionRepository = new DataDownloader(application);
        trackRepository = new ResourceLoader(application);
        storageRepository = new DemoRepository(application);

        // The switch function receives this view model so it can reach cueRepository each time
        // loadRequest changes.
        dataWithLoadFlag = Transformations.switchMap(loadRequest, new LoadFlagSwitchFunction(this));
        cueData.addSource(Transformations.map(dataWithLoadFlag, new Function<Pair<Boolean, CUEData>, CUEData>() {
            @Override
            public CUEData apply(Pair<Boolean, CUEData> input) {
                // Only non-null data updates the demo track URL. postValue defers the update, so
                // trackLookup switches after this pass returns.
                if (input.second != null) {
                    demoTrackUrlInput.postValue(input.second.getDemoTrackUrl());
                }
                // The load flag travels in the pair, but only the data half leaves this map.
                return input.second;
            }
        }), new Observer<CUEData>() {
            @Override
            public void onChanged(@Nullable CUEData cueData) {
                if (cueData != null) {
                    // countDemoItems is called before the data is posted to cueData's observers.
                    storageRepository.countDemoItems(cueData);
                }

                // postValue hands the value to the main thread. If several values arrive before it
                // runs, observers see only the last one.
                CUEDataViewModel.this.cueData.postValue(cueData);
            }
        });
    }

    @NonNull
    public LiveData<CUEData> getCueData() {
        return cueData;
    }

    @NonNull
    public LiveData<Map<String, LightShow>> getLightShows() {
        return lightShows;
    }

    @NonNull
    public LiveData<Map<String, TriviaGame>> getTriviaGames() {
        return triviaGames;
    }

    @NonNull
    public LiveData<Boolean> getSelectionResult() {
        return selectionResult;
    }

    @NonNull
    public LiveData<ResourceLoader.ResourceInfo> getTrackLookup() {
        return trackLookup;
    }

    @MainThread
    public void setLoadEnabled(boolean enabled) {
        // Every call dispatches, even with an unchanged flag, and so triggers a fresh loadData.
        loadRequest.setValue(enabled);
    }

    @MainThread
    public void setSelection(@NonNull StringPair selection) {
        selectionInput.setValue(selection);
    }

    @MainThread
    public void setDemoTrackUrl(@NonNull String demoTrackUrl) {
        demoTrackUrlInput.setValue(demoTrackUrl);
    }
}
