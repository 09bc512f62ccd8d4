package com.selrodor.live.repository;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;

import com.selrodor.live.analytics.Analytics;
import com.selrodor.live.pair.StringPair;
import com.selrodor.live.utils.AppExecutors;

import okhttp3.Response;

/**
 * A one-shot observer: it handles the first value and then unregisters from the mediator.
 */
final class DownloadObserver implements Observer {
    final DataDownloader downloader;
    final StringPair pair;
    final LiveData source;

    DownloadObserver(DataDownloader downloader, StringPair pair, LiveData source) {
        this.downloader = downloader;
        this.pair = pair;
        this.source = source;
    }

    @Override
    public final void onChanged(Object response) {
        Response response2 = (Response) response;

        if (response2 != null && response2.isSuccessful() && response2.body() != null) {
            // Parsing moves to the disk executor, and JsonParseTask posts the final result.
            AppExecutors.getInstance().getDiskExecutor().execute(new JsonParseTask(this, response2));
        } else {
            // A null response makes the logged message end in "null".
            String responseErrorMsg = response2 != null ? response2.message() : null;
            Analytics.trackError(downloader.context, "Fail to download data: " + responseErrorMsg);

            downloader.resultData.postValue(false);
        }

        downloader.resultData.removeSource(source);
    }
}
