/*
 * Plays light shows on request and exposes their sequence events. requestLightShow posts a request
 * holding the show and its ready timestamp, and the switchMap starts it through
 * LightShowRepository. Only the newest request's events are followed, and reset asks the
 * repository to stop playback.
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

import com.selrodor.live.model.lightshow.LightShow;
import com.selrodor.live.repository.LightShowRepository;

public class CUELightShowViewModel extends AndroidViewModel {

    @NonNull
    private LightShowRepository lightShowRepository;

    @NonNull
    private final MutableLiveData<LightShowRepository.SequenceRequest> requests = new MutableLiveData<>();

    @NonNull
    private final LiveData<LightShowRepository.SequenceEvent> results = Transformations.switchMap(requests,
            new Function<LightShowRepository.SequenceRequest, LiveData<LightShowRepository.SequenceEvent>>() {
        @Override
        public LiveData<LightShowRepository.SequenceEvent> apply(@NonNull LightShowRepository.SequenceRequest input) {
            // A new request detaches the previous show's event LiveData from results.
            return lightShowRepository.playLightShow(input);
        }
    });

    public CUELightShowViewModel(@NonNull final Application application) {
        super(application);

        lightShowRepository = new LightShowRepository();
    }

    @NonNull
    public LiveData<LightShowRepository.SequenceEvent> getResults() {
        return results;
    }

    @MainThread
    public void requestLightShow(@NonNull LightShow lightShow, @IntRange(from = 1) final long readyTimestamp) {
        // The ready timestamp must be at least 1 and is passed on unchanged.
        requests.setValue(new LightShowRepository.SequenceRequest(lightShow, readyTimestamp));
    }

    @MainThread
    public void reset() {
        // Leaves requests untouched, so results keeps its current source until the next request.
        lightShowRepository.stopLightShow();
    }
}
