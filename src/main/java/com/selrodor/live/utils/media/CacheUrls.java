package com.selrodor.live.utils.media;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.selrodor.live.model.lightshow.Flash;
import com.selrodor.live.model.lightshow.LightShow;
import com.selrodor.live.model.selfiecam.Filter;
import com.selrodor.live.model.selfiecam.SelfieCam;
import com.selrodor.live.model.trivia.TriviaGame;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Helper class to cache only remote urls of responses
 */
public class CacheUrls {

    /**
     * URL sources for Selfie Cam:
     * - filters' urls
     * - bottom image url
     * Filters can also be in a bundle, so we should skip them
     */
    public static Set<String> collectSelfieUrls(@NonNull Context context, @NonNull SelfieCam selfieCam) {
        // The bottom image URL goes in first and unconditionally, so it is returned even when the
        // filter list is null.
        Set<String> urls = new HashSet<>();
        urls.add(selfieCam.getBottomImageUrl());

        List<Filter> filters = selfieCam.getFilters();
        // With no filter list, only the bottom image URL is returned.
        if (filters == null) {
            return urls;
        }

        for (Filter filter : filters) {
            String url = filter.getUrl();
            // Filters already packaged in the bundle need no caching, so only remote filter URLs
            // are collected.
            if (!ResourceUtils.isBundleUrl(context, url)) {
                urls.add(url);
            }
        }

        return urls;
    }

    /**
     * URL sources for Light Show:
     * - sequence urls
     * Some sequence urls can also be in a bundle, so we should skip them
     */
    public static Set<String> collectLightShowUrls(@NonNull Context context, @NonNull LightShow lightShow) {
        // A set, so a URL shared by several flashes is prefetched only once.
        Set<String> urls = new HashSet<>();

        for (Flash flash : lightShow.getSequence()) {
            String url = flash.getUrl();
            // Empty URLs and bundle URLs are skipped; only remote sequence URLs are cached.
            if (TextUtils.isEmpty(url) || ResourceUtils.isBundleUrl(context, url)) {
                continue;
            }

            urls.add(url);
        }

        return urls;
    }

    /**
     * URL sources for Trivia:
     * - sponsor url
     * If the url is in a bundle then we don't need to cache it, skip it
     */
    public static Set<String> collectTriviaUrls(@NonNull Context context, @NonNull TriviaGame triviaGame) {
        Set<String> urls = new HashSet<>();

        String url = triviaGame.getSponsorImageURL();
        if (!TextUtils.isEmpty(url) && !ResourceUtils.isBundleUrl(context, url)) {
            urls.add(url);
        }

        return urls;
    }

    /**
     * Runs each prefetch in turn on the calling thread, so call off the main thread. Counts only
     * prefetches that report success; with three URLs where one is a bundle URL, the result is at
     * most 2.
     */
    public static int countCachedUrls(@NonNull Context context, @NonNull Set<String> urls) {
        int cachedCount = 0;

        for (String url : urls) {
            if (ResourceUtils.prefetchResource(context, url)) {
                cachedCount++;
            }
        }

        return cachedCount;
    }
}
