/*
 * Downloads a JSON file with OkHttp and reports through a Boolean LiveData whether it was fetched,
 * validated and saved. The HTTP callbacks post a Response or null to a per-call source. A
 * DownloadObserver attached to the shared MediatorLiveData reacts to that source on the main
 * thread and hands successful bodies to JsonParseTask, which posts the final result. The same
 * resultData is returned from every call.
 */
package com.selrodor.live.repository;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MediatorLiveData;
import androidx.lifecycle.MutableLiveData;

import com.selrodor.live.pair.StringPair;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class DataDownloader implements Callback {
    private MutableLiveData<Response> responseData = new MutableLiveData<>();
    /**
     * Shared across downloads and written by DownloadObserver and JsonParseTask. A
     * MediatorLiveData only forwards values from its sources while it has an active observer.
     */
    final MediatorLiveData<Boolean> resultData = new MediatorLiveData<>();
    Context context;

    public DataDownloader(@NonNull Context context) {
        this.context = context;
    }

    /**
     * The pair's first value is the URL and its second is the path the body is written to. An
     * empty URL skips the request and posts null, which the observer reports as a failure.
     */
    public LiveData<Boolean> download(@NonNull StringPair urlToSavePath) {
        // Each download gets a fresh source, so the previous response is not replayed to the new
        // observer.
        resultData.removeSource(responseData);
        responseData = new MutableLiveData<>();
        String url = urlToSavePath.getFirst();
        if (!TextUtils.isEmpty(url)) {
            OkHttpClient okHttpClient = new OkHttpClient();
            Request request = new Request.Builder()
                    .addHeader("Accept-Encoding:", "gzip")
                    .url(url)
                    .build();

            okHttpClient.newCall(request).enqueue(this);
        } else {
            responseData.postValue(null);
        }

        LiveData<Response> source = responseData;
        //лайв дата только на майн треде
        resultData.removeSource(source);
        resultData.addSource(source, new DownloadObserver(this, urlToSavePath, source));

        return resultData;
    }

    @Override
    public void onFailure(@NonNull Call call, @NonNull IOException error) {
        responseData.postValue(null);
    }

    @Override
    public void onResponse(@NonNull Call call, @NonNull Response response) {
        // An unsuccessful response is closed and posted as null, so the observer handles it as a
        // failure.
        if (!response.isSuccessful()) {
            response.close();
        }
        responseData.postValue(response.isSuccessful() ? response : null);
    }
}
