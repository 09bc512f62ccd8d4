/*
 * Runs image saving and resizing on the network executor and delivers each result through a new
 * LiveData created for that call. delayedString posts text after a five-second delay on the main
 * looper instead. ImageBytes and NamedImage carry the inputs of the two image calls.
 */
package com.selrodor.live.repository;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.util.Pair;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.selrodor.live.utils.AppExecutors;
import com.selrodor.live.utils.media.PictureSaver;

public class MediaRepository {
    private final Context context;

    public MediaRepository(@NonNull Context context) {
        this.context = context;
    }

    /**
     * Each call gets its own LiveData, which receives whatever Uri PictureSaver.savePhoto returns,
     * null included, once the background save finishes.
     */
    public LiveData<Uri> saveImage(@NonNull final ImageBytes imageBytes) {
        final MutableLiveData<Uri> result = new MutableLiveData<>();

        AppExecutors.getInstance().getNetworkExecutor().execute(new Runnable() {
            @Override
            public void run() {
                Uri uri = PictureSaver.savePhoto(context, imageBytes.bytes);
                result.postValue(uri);
            }
        });

        return result;
    }

    /**
     * The LiveData pairs the caller's name with the Uri of the resized image, so one observer can
     * tell several requests apart.
     */
    public LiveData<Pair<String, Uri>> saveNamedImage(@NonNull final NamedImage namedImage) {
        final MutableLiveData<Pair<String, Uri>> result = new MutableLiveData<>();

        AppExecutors.getInstance().getNetworkExecutor().execute(new Runnable() {
            @Override
            public void run() {
                Uri uri = PictureSaver.resizeImage(context, namedImage.uri, namedImage.label, 4, 5);

                // When resizing yields no Uri, nothing is posted and the returned LiveData never
                // receives a value.
                if(uri != null) result.postValue(new Pair<>(namedImage.name, uri));
            }
        });

        return result;
    }

    /**
     * A null text is posted at once, while any other text arrives 5000 ms later through a
     * main-looper Handler.
     */
    public LiveData<String> delayedString(@Nullable final String text) {
        final MutableLiveData<String> result = new MutableLiveData<>();

        if(text == null) {
            result.postValue(null);
        }
        else {
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    result.postValue(text);
                }
            }, 5000);
        }

        return result;
    }

    public static class ImageBytes {
        @NonNull final byte[] bytes;
        final int quality;

        public ImageBytes(@NonNull byte[] bytes, int quality) {
            this.bytes = bytes;
            this.quality = quality;
        }
    }

    /**
     * Bundles the key returned with the result, the source image Uri and an optional label passed
     * on to PictureSaver.resizeImage.
     */
    public static class NamedImage {
        @NonNull final String name;
        @NonNull final Uri uri;
        @Nullable final String label;

        public NamedImage(@NonNull String name, @NonNull Uri uri, @Nullable String label) {
            this.name = name;
            this.uri = uri;
            this.label = label;
        }
    }
}
