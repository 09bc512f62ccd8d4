/*
 * Classifies resource URLs and loads them: a URL starting with the bundle filename resource refers
 * to a resource packaged in the app, while other URLs are fetched remotely. Type is judged only
 * from the last four characters of the URL through endsWithAny, so image and audio checks ignore
 * case and need no dot. prefetchResource sends audio to a file download and images to Fresco's
 * disk cache, blocking until done, and getResourceId maps bundle URLs to drawable or raw resource
 * ids.
 */
package com.selrodor.live.utils.media;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RawRes;
import androidx.annotation.Size;
import androidx.annotation.WorkerThread;

import com.selrodor.live.R;
import com.selrodor.live.analytics.Analytics;
import com.selrodor.live.utils.FileUtils;
import com.facebook.common.executors.CallerThreadExecutor;
import com.facebook.datasource.DataSource;
import com.facebook.datasource.DataSubscriber;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.core.ImagePipeline;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;

import java.io.File;
import java.util.concurrent.CountDownLatch;

/**
 * Helper class to work with resources:
 * - check if images/audio/bundle file
 * - load resource
 */
public class ResourceUtils {

    /**
     * A plain prefix test; a null or empty URL is never a bundle URL.
     */
    public static boolean isBundleUrl(@NonNull Context context, @Nullable String url) {
        if (TextUtils.isEmpty(url)) {
            return false;
        }
        String bundleName = context.getString(R.string.cue_bundle_filename);
        return url.startsWith(bundleName);
    }

    public static String getResourceType(@NonNull String url) {
        if (isImage(url)) {
            return "drawable";
        }
        if (isAudio(url)) {
            return "raw";
        }
        return "unknown";
    }

    public static boolean isImage(@Nullable String url) {
        return !TextUtils.isEmpty(url) && endsWithAny(url, "gif", "png", "jpg", "jpeg");
    }

    public static boolean isAudio(@Nullable String url) {
        return !TextUtils.isEmpty(url) && endsWithAny(url, "wav", "mp3");
    }

    /**
     * Prefetch image in cache or file system
     * @return true on success, false on failure
     */
    @WorkerThread
    public static boolean prefetchResource(@NonNull Context context, @NonNull String url) {
        // Bundle resources are already on the device, so nothing is fetched and false is returned;
        // callers counting successes do not count them.
        if (isBundleUrl(context, url)) {
            return false;
        }

        if (isAudio(url)) {
            // Audio is saved to the file path FlashEffects derives from the context and URL; the
            // result is whatever the download reports.
            return FileUtils.download(url, new File(FlashEffects.getFilePath(context, url)));
        } else if (isImage(url)) {
            return prefetchImage(url);
        }

        Analytics.trackError(context, "Unknown resource type: " + url);

        return false;
    }

    /**
     * Images are decoded at most 1920 by 1920 pixels. The calling thread blocks until Fresco
     * reports a result, failure or cancellation, so this must not run on the main thread.
     */
    private static boolean prefetchImage(@NonNull String url) {
        ImageRequest request = ImageRequestBuilder.newBuilderWithSource(Uri.parse(url))
                .setResizeOptions(new ResizeOptions(1920, 1920))
                .build();

        CountDownLatch countDownLatch = new CountDownLatch(1);
        // Set by a result only, so a failure, a cancellation or an interrupt reports false.
        final boolean[] prefetched = {false};
        ImagePipeline imagePipeline = Fresco.getImagePipeline();

        if (imagePipeline.isInDiskCacheSync(request)) {
            //image is already prefetched, no need to re-download
            return true;
        }

        // Each terminal callback closes the data source and releases the latch once; progress
        // updates leave the caller waiting.
        DataSubscriber<Void> diskCacheSubscriber = new DataSubscriber<Void>() {
            @Override
            public final void onNewResult(DataSource<Void> dataSource) {
                prefetched[0] = true;
                dataSource.close();
                countDownLatch.countDown();
            }

            @Override
            public final void onFailure(DataSource<Void> dataSource) {
                dataSource.close();
                countDownLatch.countDown();
            }

            @Override
            public final void onCancellation(DataSource<Void> dataSource) {
                dataSource.close();
                countDownLatch.countDown();
            }

            @Override
            public final void onProgressUpdate(DataSource<Void> dataSource) {
                //do nothing
            }
        };

        DataSource<Void> dataSource = imagePipeline.prefetchToDiskCache(request, null /* callerContext */);
        // CallerThreadExecutor runs the callbacks on the thread that delivers them, so they never
        // need the waiting thread to be free.
        dataSource.subscribe(diskCacheSubscriber, CallerThreadExecutor.getInstance());

        // True only when a result ended the wait; an interrupt also ends it, and is kept.
        try {
            //wait until it finishes
            countDownLatch.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }

        return prefetched[0];
    }

    /**
     * Asks system for a resource and returns its id
     * If bundle file is not found, returns 0
     */
    @DrawableRes @RawRes
    public static int getResourceId(@NonNull Context context, @NonNull String url) {
        if (TextUtils.isEmpty(url)) {
            return 0;
        }

        String bundleName = context.getString(R.string.cue_bundle_filename);
        if (!url.startsWith(bundleName)) {
            return 0;
        }

        // The file name is what follows the last occurrence of the bundle name, e.g. prefix P with
        // P + "Intro-Sound.MP3" gives "Intro-Sound.MP3".
        String filename = url.substring(url.lastIndexOf(bundleName) + bundleName.length());
        if (filename.length() == 0) {
            return 0;
        }

        String resourceType;
        if (isImage(url)) {
            resourceType = "drawable";
        } else if (isAudio(url)) {
            resourceType = "raw";
        } else {
            Analytics.trackError(context, "Unknown resource type: " + url);
            return 0;
        }

        // Continuing the example, the part from the last dot is dropped, then the name is
        // lowercased and hyphens removed, giving "introsound", looked up as raw; getIdentifier
        // returns 0 when no such resource exists.
        filename = filename.substring(0, filename.lastIndexOf('.')).toLowerCase().replace("-", "");

        return context.getResources().getIdentifier(filename, resourceType, context.getPackageName());
    }

    /**
     * Lowercases the last four characters and tests whether they end with any variant, so
     * "photo.JPEG" matches jpeg and "a.png" matches through ".png"; strings of three characters or
     * fewer never match.
     */
    private static boolean endsWithAny(@NonNull @Size(min = 4L) String s, @NonNull String... variants) {
        if (s.length() > 3) {
            String end = s.substring(s.length() - 4).toLowerCase();

            for (String variant : variants) {
                if (end.endsWith(variant)) {
                    return true;
                }
            }
        }

        return false;
    }
}
