/*
 * Switch function for CUEDataViewModel's load flag. Each flag value starts a new
 * cueRepository.loadData() and tags its results with that flag through PairWithLoadFlag.
 */
package com.selrodor.live.viewmodel;

import androidx.arch.core.util.Function;
import androidx.core.util.Pair;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Transformations;

import com.selrodor.live.model.CUEData;

final class LoadFlagSwitchFunction implements Function<Boolean, LiveData<Pair<Boolean, CUEData>>> {
    final CUEDataViewModel owner;
    LoadFlagSwitchFunction(CUEDataViewModel owner) {
        this.owner = owner;
    }

    @Override
    public LiveData<Pair<Boolean, CUEData>> apply(Boolean loadEnabled) {
        // Called once per loadRequest change, so setting true twice calls loadData twice, and
        // switchMap then drops the older source.
        return Transformations.map(owner.cueRepository.loadData(), new PairWithLoadFlag(this, loadEnabled));
    }
}
