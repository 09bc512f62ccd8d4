package com.selrodor.live.viewmodel;

import androidx.lifecycle.MutableLiveData;

/**
 * A LiveData that its producer sets, from any thread, with postValue.
 */
public class ResultLiveData<T> extends MutableLiveData<T> {
}
