/*
 * Prefetches one media resource on the disk executor. It reports the resource's URL, its detected
 * type and whether it was loaded, through a new LiveData for each call.
 */
package com.selrodor.live.repository;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.selrodor.live.utils.AppExecutors;
import com.selrodor.live.utils.media.ResourceUtils;

public class ResourceLoader {
    private Context context;

    public ResourceLoader(@NonNull Context context) {
        this.context = context;
    }

    /**
     * The type comes from ResourceUtils.getResourceType and must be non-null, since equals is
     * called on it. For "unknown" the prefetch is skipped and loaded is false; otherwise loaded
     * holds the prefetch result.
     */
    public LiveData<ResourceInfo> loadResource(@NonNull final String resourceUrl) {
        final MutableLiveData<ResourceInfo> liveData = new MutableLiveData<>();

        AppExecutors.getInstance().getDiskExecutor().execute(new Runnable() {
            @Override
            public final void run() {
                final String type = ResourceUtils.getResourceType(resourceUrl);
                if (type.equals("unknown")) {
                    liveData.postValue(new ResourceInfo(resourceUrl, type, false));
                    return;
                }

                final boolean result = ResourceUtils.prefetchResource(context, resourceUrl);
                liveData.postValue(new ResourceInfo(resourceUrl, type, result));
            }
        });

        return liveData;
    }

    /**
     * Immutable result posted by loadResource; its type may be "unknown".
     */
    public static class ResourceInfo {
        @NonNull
        private final String url;
        private final String type;
        private final boolean loaded;

        ResourceInfo(@NonNull String url, String type, boolean loaded) {
            this.url = url;
            this.type = type;
            this.loaded = loaded;
        }

        @NonNull
        public String getUrl() {
            return url;
        }

        public String getType() {
            return type;
        }

        public boolean isLoaded() {
            return loaded;
        }

        /**
         * The text is labelled CUEResource rather than with this class's name.
         */
        @Override
        @NonNull
        public String toString() {
            return "CUEResource{" +
                    "url='" + url + '\'' +
                    ", type='" + type + '\'' +
                    ", loaded=" + loaded +
                    '}';
        }
    }
}
