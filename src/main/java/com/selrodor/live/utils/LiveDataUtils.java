package com.selrodor.live.utils;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;

/**
 * Live data utilities
 */
@Keep
public class LiveDataUtils {

    /**
     * Reattach observer to live data
     *
     * @param data live data
     * @param lifecycleOwner owner
     * @param observer observer
     * @param <T> data type
     */
    @Keep
    public static <T> void reObserve(@NonNull LiveData<T> data,
                                     @NonNull LifecycleOwner lifecycleOwner,
                                     @NonNull Observer<T> observer) {

        // Removing first stops the observer from being registered twice. LiveData also refuses the
        // same observer under a different owner, so this lets an observer move to a new owner.
        data.removeObserver(observer);
        data.observe(lifecycleOwner, observer);
    }

    /**
     * Create observer without any behaviour.
     * Can be used to initialize live data with some value
     *
     * @param <T> data type
     * @return observer
     */
    @Keep
    public static <T> Observer<T> createDumbObserver() {
        // An observer with an empty body still makes the live data active, so sources that only
        // update while observed keep running.
        return value -> { };
    }
}
