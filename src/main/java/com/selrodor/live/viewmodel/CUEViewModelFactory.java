/*
 * Builds CUEToneViewModel instances linked to an existing CUEDataViewModel, so tone processing
 * uses that model's CUE data. Any other requested class is rejected.
 */
package com.selrodor.live.viewmodel;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

@Keep
public class CUEViewModelFactory extends ViewModelProvider.AndroidViewModelFactory {
    @NonNull
    private final CUEDataViewModel mDataViewModel;

    @Keep
    public CUEViewModelFactory(@NonNull CUEDataViewModel dataViewModel) {
        super(dataViewModel.getApplication());
        mDataViewModel = dataViewModel;
    }

    @NonNull
    @Override
    @SuppressWarnings("unchecked")
    public <T extends ViewModel> T create(@NonNull Class<T> modelClass) {
        // Matches any class CUEToneViewModel can be assigned to, so asking for ViewModel itself
        // also yields a tone view model.
        if (modelClass.isAssignableFrom(CUEToneViewModel.class)) {
            CUEToneViewModel viewModel = new CUEToneViewModel(mDataViewModel.getApplication());
            // From here on, every CUEData posted by the data view model reaches the tone
            // LiveData's dataObserver.
            viewModel.toneLiveData.addSource(mDataViewModel.getCueData(), viewModel.toneLiveData.dataObserver);
            return (T) viewModel;
        } else {
            throw new IllegalArgumentException("Can't create instance of " + modelClass.getName());
        }
    }
}
