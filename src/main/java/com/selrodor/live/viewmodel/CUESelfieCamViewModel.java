/*
 * Runs the selfie camera's three requests through MediaRepository: saving captured bytes with
 * their rotation, saving an image under a service id with an optional friend name, and passing a
 * name through delayedString. Each request goes into its own MutableLiveData, and a switchMap
 * swaps in the repository's result LiveData. So each output follows only the newest request of its
 * kind, and the setters are main-thread only.
 */
package com.selrodor.live.viewmodel;

import android.app.Application;
import android.net.Uri;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.arch.core.util.Function;
import androidx.core.util.Pair;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Transformations;

import com.selrodor.live.repository.MediaRepository;

public class CUESelfieCamViewModel extends AndroidViewModel {
    @NonNull
    private final MutableLiveData<MediaRepository.ImageBytes> captureRequests = new MutableLiveData<>();

    @NonNull
    private final LiveData<Uri> capturedImage = Transformations.switchMap(captureRequests,
            new Function<MediaRepository.ImageBytes, LiveData<Uri>>() {
        @Override
        public LiveData<Uri> apply(@NonNull MediaRepository.ImageBytes input) {
            // selfieRepository is set in the constructor, and this only runs after submitCapture,
            // so it is assigned before it is read.
            return selfieRepository.saveImage(input);
        }
    });

    @NonNull
    private final MutableLiveData<MediaRepository.NamedImage> saveRequests = new MutableLiveData<>();

    @NonNull
    private final LiveData<Pair<String, Uri>> saveResults = Transformations.switchMap(saveRequests,
            new Function<MediaRepository.NamedImage, LiveData<Pair<String, Uri>>>() {
        @Override
        public LiveData<Pair<String, Uri>> apply(@NonNull MediaRepository.NamedImage input) {
            // The result pairs a string with the saved Uri, and a newer save replaces this source.
            return selfieRepository.saveNamedImage(input);
        }
    });

    @NonNull
    private final MutableLiveData<String> nameInput = new MutableLiveData<>();

    @NonNull
    private final LiveData<String> nameResult = Transformations.switchMap(nameInput,
            new Function<String, LiveData<String>>() {
        @Override
        public LiveData<String> apply(@NonNull String input) {
            return selfieRepository.delayedString(input);
        }
    });

    @NonNull
    private MediaRepository selfieRepository;

    public CUESelfieCamViewModel(@NonNull final Application application) {
        super(application);

        selfieRepository = new MediaRepository(application);
    }

    @NonNull
    public LiveData<Uri> getCapturedImage() {
        return capturedImage;
    }

    @NonNull
    public LiveData<Pair<String, Uri>> getSaveResults() {
        return saveResults;
    }

    @NonNull
    public LiveData<String> getNameResult() {
        return nameResult;
    }

    @MainThread
    public void submitCapture(@NonNull byte[] captureData, int rotationDegrees) {
        // The rotation is passed as given, in degrees, together with the raw bytes.
        captureRequests.setValue(new MediaRepository.ImageBytes(captureData, rotationDegrees));
    }

    @MainThread
    public void submitSave(@NonNull String serviceId, @NonNull Uri imageUri, @Nullable String friendName) {
        // friendName may be null and is passed through unchanged.
        saveRequests.setValue(new MediaRepository.NamedImage(serviceId, imageUri, friendName));
    }

    @MainThread
    public void setName(@Nullable String friendName) {
        // Accepts null and forwards it unchanged to delayedString.
        nameInput.setValue(friendName);
    }
}
