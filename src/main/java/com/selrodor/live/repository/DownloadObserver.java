/*
 * Receives the single Response posted for one download, on the main thread. A successful response
 * with a body goes to JsonParseTask on the disk executor. Anything else, including null, is logged
 * through Analytics and posts false. The observer then detaches its source, so each download is
 * delivered once.
 */
package com.selrodor.live.repository;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;

import com.selrodor.live.analytics.Analytics;
import com.selrodor.live.pair.StringPair;
import com.selrodor.live.utils.AppExecutors;

import okhttp3.Response;

final class DownloadObserver implements Observer<Response> {
    final DataDownloader downloader;
    final StringPair pair;
    final LiveData<Response> source;

    DownloadObserver(DataDownloader downloader, StringPair pair, LiveData<Response> source) {
        this.downloader = downloader;
        this.pair = pair;
        this.source = source;
    }

    @Override
    public final void onChanged(Response response) {
        if (response != null && response.isSuccessful() && response.body() != null) {
            AppExecutors.getInstance().getDiskExecutor().execute(new JsonParseTask(this, response));
        } else {
            // With a null response the logged message ends in "null".
            String responseErrorMsg = response != null ? response.message() : null;
            Analytics.trackError(downloader.context, "Fail to download data: " + responseErrorMsg);

            downloader.resultData.postValue(false);
        }

        downloader.resultData.removeSource(source);
    }
}
