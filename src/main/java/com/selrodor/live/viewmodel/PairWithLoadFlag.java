/*
 * Pairs each loaded CUEData with the load flag that started the load.
 */
package com.selrodor.live.viewmodel;

import androidx.arch.core.util.Function;
import androidx.core.util.Pair;

import com.selrodor.live.model.CUEData;

final class PairWithLoadFlag implements Function<CUEData, Pair<Boolean, CUEData>> {
    final LoadFlagSwitchFunction owner;
    final Boolean loadEnabled;
    PairWithLoadFlag(LoadFlagSwitchFunction owner, Boolean loadEnabled) {
        this.owner = owner;
        this.loadEnabled = loadEnabled;
    }

    @Override
    public Pair<Boolean, CUEData> apply(CUEData input) {
        // For example, flag false and data d give (false, d), and null data gives (false, null).
        return new Pair<>(loadEnabled, input);
    }
}
