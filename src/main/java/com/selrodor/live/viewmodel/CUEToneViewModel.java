/*
 * Turns trigger ids into CUETone values for observers. toneLiveData is wired to the shared CUE
 * data by CUEViewModelFactory. processTone looks an id up in its triggerables and posts a tone for
 * the matching service.
 */
package com.selrodor.live.viewmodel;

import android.app.Application;

import androidx.annotation.IntRange;
import androidx.annotation.Keep;
import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;

import com.selrodor.live.model.CUETone;
import com.selrodor.live.model.CUETriggerable;

public class CUEToneViewModel extends AndroidViewModel {
    @NonNull
    final ToneLiveData toneLiveData;

    /**
     * Package-private, so it is built from within this package, where CUEViewModelFactory also
     * wires toneLiveData to the data.
     */
    CUEToneViewModel(@NonNull final Application application) {
        super(application);

        toneLiveData = new ToneLiveData(application);
    }

    @Keep
    @NonNull
    public LiveData<CUETone> getTrigger() {
        return toneLiveData;
    }

    @Keep
    @MainThread
    public void processTone(@IntRange(from = 1) int triggerId) {
        ToneLiveData liveData = toneLiveData;
        // Ids with no triggerable are ignored and post nothing.
        CUETriggerable triggerable = liveData.triggerables.get(triggerId);
        if (triggerable != null) {
            // postValue delivers later on the main thread. The tone carries the service id, an
            // empty string and the triggerable's type.
            liveData.postValue(CUETone.fromLightShow(triggerable.getService().getId(), "", triggerable.getType()));
        }
    }
}
