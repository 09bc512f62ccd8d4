/*
 * Turns a UPN tone into prepared on-screen content through the UpnActions callbacks. handleTone
 * finds the UPN in the CUE data whose triggers contain the tone's symbol. By its type it prepares
 * a map, an image gallery or a web view, then the buttons, and records the UPN as currentUpn.
 * onButtonClick then acts on that UPN's buttons. An optional AutoSwipeHandler advances the images
 * on a fixed interval until release runs on lifecycle destroy.
 */
package com.selrodor.live.repository;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import androidx.annotation.IntRange;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;

import com.selrodor.live.model.CUEData;
import com.selrodor.live.model.CUETone;
import com.selrodor.live.model.CUETriggerable;
import com.selrodor.live.model.upn.CUEUpn;
import com.selrodor.live.model.upn.CUEUpnButton;
import com.selrodor.live.utils.media.CueHelper;
import com.selrodor.live.utils.media.IntentFactory;

import java.util.List;

/**
 * Presents at most one UPN. currentUpn is set by the first matching tone whose UPN is prepared,
 * and is not cleared anywhere in this class, so later tones return false.
 */
public class UpnController implements LifecycleObserver {
    @NonNull
    private final UpnActions actions;

    @Nullable
    private CUEUpn currentUpn;

    /**
     * Created only for image UPNs with auto-swipe turned on. It stays null otherwise, and every
     * use of it checks for null.
     */
    private AutoSwipeHandler autoSwipeHandler;

    public UpnController(@NonNull UpnActions actions) {
        this.actions = actions;
    }

    /**
     * Returns true only when a UPN was prepared. The first UPN whose triggers hold the symbol
     * decides the result: if its images or URL are missing, or its type is not recognised, false
     * is returned without looking at later UPNs.
     */
    public boolean handleTone(@NonNull CUEData cueData, @NonNull CUETone cueTone) {
        if (currentUpn != null) {
            // already presented by other trigger
            return false;
        }

        if (cueTone.getType() != CUETriggerable.TYPE_UPN) {
            // not UPN tone
            return false;
        }

        String symbol = cueTone.getTrigger();
        for (CUEUpn upn : cueData.getServices().getUpns()) {
            if (CueHelper.hasTrigger(upn, symbol)) {
                switch (upn.getUpnType()) {
                    case "mapview": {
                        actions.prepareMap(upn.getLat(), upn.getLng(), upn.getLocationTitle(), upn.getLocationSubtitle());
                        break;
                    }
                    case "image": {
                        List<String> images = upn.getImages();
                        if (images == null) {
                            return false;
                        }
                        if (upn.isAutoSwipe()) {
                            // The interval is the JSON seconds in milliseconds, so 4 seconds gives
                            // 4000 ms. The no-argument Handler binds to the calling thread's
                            // looper, so this path needs a thread that has one.
                            autoSwipeHandler = new AutoSwipeHandler(upn.getAutoSwipeDuration());
                        }
                        actions.prepareImages(images);
                        if (autoSwipeHandler != null) {
                            // Started after the images are prepared, so the first swipe comes one
                            // full interval later.
                            autoSwipeHandler.restart();
                        }
                        break;
                    }
                    case "webview": {
                        String url = upn.getUrl();
                        if (TextUtils.isEmpty(url)) {
                            return false;
                        }
                        actions.prepareWebview(url);
                        break;
                    }
                    default: {
                        return false;
                    }
                }

                // UPN is assigned with same symbol, once its content is prepared
                this.currentUpn = upn;
                actions.prepareButtons(upn.getButtons());
                return true;
            }
        }

        return false;
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    public void release() {
        if (autoSwipeHandler != null) {
            autoSwipeHandler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Pushes the next automatic swipe a full interval away from now; it does nothing without
     * auto-swipe.
     */
    public void resetAutoSwipe() {
        if (autoSwipeHandler != null) {
            autoSwipeHandler.restart();
        }
    }

    /**
     * Needs a UPN prepared by handleTone, and throws otherwise. which is an index into that UPN's
     * buttons, and an index outside the list throws from List.get. An unrecognised action does
     * nothing.
     */
    public void onButtonClick(int which) {
        if (currentUpn == null) {
            throw new IllegalStateException("UPN is not running");
        }

        CUEUpnButton button = currentUpn.getButtons().get(which);

        Intent intent;

        switch (button.getAction()) {
            case "openUrl": {
                intent = IntentFactory.viewUri(button.getUrl());
                actions.startIntent(intent);
                break;
            }
            case "openMaps": {
                intent = IntentFactory.geoIntent(
                        button.getLat(),
                        button.getLng(),
                        button.getLocationTitle(),
                        button.getLocationSubtitle()
                );

                actions.startIntent(intent);
                break;
            }
            case "dismiss": {
                actions.cancelUpn();
                break;
            }
        }
    }

    public interface UpnActions {
        void cancelUpn();

        void prepareWebview(@NonNull String url);

        void prepareImages(@NonNull List<String> imagesUrls);

        void showNextImage();

        void prepareMap(double lat, double lng, @Nullable String locationTitle, @Nullable String locationSubtitle);

        void prepareButtons(@NonNull List<CUEUpnButton> buttons);

        void startIntent(@NonNull Intent intent);
    }


    /**
     * Repeats message 1 every intervalMillis and calls showNextImage each time, until its messages
     * are removed.
     */
    final class AutoSwipeHandler extends Handler {
        private final long intervalMillis;

        AutoSwipeHandler(@IntRange(from = 0) long intervalMillis) {
            this.intervalMillis = intervalMillis;
        }

        final void restart() {
            removeCallbacksAndMessages(null);
            sendEmptyMessageDelayed(1, this.intervalMillis);
        }

        @Override
        public final void handleMessage(@NonNull Message msg) {
            if (msg.what != 1) {
                return;
            }

            // Drops any other pending swipe, so only one stays queued after rescheduling.
            removeMessages(1);
            actions.showNextImage();
            sendEmptyMessageDelayed(1, this.intervalMillis);
        }

    }
}
