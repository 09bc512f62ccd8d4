/*
 * Turns requests for a demo trigger image into a LiveData of its Uri. requestImage wraps the data
 * and show type in a request, and the switchMap hands it to DemoTriggerRepository. Each new
 * request replaces the earlier request's result source.
 */
package com.selrodor.live.viewmodel;

import android.app.Application;
import android.net.Uri;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.arch.core.util.Function;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Transformations;

import com.selrodor.live.model.CUEData;
import com.selrodor.live.repository.DemoTriggerRepository;

public class CUEDemoViewModel extends AndroidViewModel {
    @NonNull
    private final MutableLiveData<DemoTriggerRepository.DemoTriggerRequest> requestSubject = new MutableLiveData<>();
    @NonNull
    private final LiveData<Uri> imageUri = Transformations.switchMap(requestSubject,
            new Function<DemoTriggerRepository.DemoTriggerRequest, LiveData<Uri>>() {
        @Override
        public LiveData<Uri> apply(@NonNull DemoTriggerRepository.DemoTriggerRequest input) {
            // imageRepository is assigned in the constructor, and this only runs after
            // requestImage, so it is set by then.
            return imageRepository.loadDemoTrigger(input);
        }
    });

    @NonNull
    private DemoTriggerRepository imageRepository;

    public CUEDemoViewModel(@NonNull final Application application) {
        super(application);

        imageRepository = new DemoTriggerRepository(application);
    }

    @NonNull
    public LiveData<Uri> getImageUri() {
        return imageUri;
    }

    @MainThread
    public void requestImage(@NonNull CUEData cueData, int showType) {
        requestSubject.setValue(new DemoTriggerRepository.DemoTriggerRequest(cueData, showType));
    }
}
