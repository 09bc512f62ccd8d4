/*
 * Reads the downloaded body into a string and checks that it parses as a non-empty JSON object. It
 * then writes the original text to the save path from the pair and posts the write result, or
 * false, to the downloader's resultData. JSON and state errors are reported through Analytics.
 */
package com.selrodor.live.repository;

import com.selrodor.live.analytics.Analytics;
import com.selrodor.live.utils.FileUtils;

import java.io.InputStream;

import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

final class JsonParseTask implements Runnable {
    final DownloadObserver observer;
    final Response response;

    JsonParseTask(DownloadObserver observer, Response response) {
        this.observer = observer;
        this.response = response;
    }

    @Override
    public final void run() {
        try {
            ResponseBody body = response.body();
            InputStream inputStream = body.byteStream();

            // A null string means the stream gave no text; false is posted without any logging.
            String json = FileUtils.readStream(inputStream);
            if (json == null) {
                observer.downloader.resultData.postValue(false);
                return;
            }

            //бросит
            JSONObject jsonObject = new JSONObject(json);
            int len = jsonObject.length();
            if (len == 0) {
                Analytics.trackError(observer.downloader.context, "JSON is empty from " + observer.pair.getFirst());
                observer.downloader.resultData.postValue(false);
                return;
            }

            // The raw json string is written, not the parsed object, so the file keeps the
            // server's formatting.
            boolean result = FileUtils.writeFile(observer.downloader.context, json, observer.pair.getSecond());
            observer.downloader.resultData.postValue(result);

        } catch (IllegalStateException error) {
            Analytics.trackError(observer.downloader.context, "Fail to load JSON from " + observer.pair.getFirst() + " to " + observer.pair.getSecond(), error);
            observer.downloader.resultData.postValue(false);
        } catch (JSONException error) {
            Analytics.trackError(observer.downloader.context, "Fail to parse JSON from " + observer.pair.getFirst(), error);

            observer.downloader.resultData.postValue(false);
        }
    }
}
