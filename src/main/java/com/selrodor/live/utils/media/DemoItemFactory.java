/*
 * Builds the list of demo entries for the demo features that the given CUEData reports as
 * available, each entry pairing a CUETriggerable type with string and drawable resource ids.
 * Entries are appended in a fixed order (light show, selfie cam, trivia, messaging, DJ), so the
 * list keeps that order whatever subset is present; with only light show and DJ available it holds
 * those two, light show first.
 */
package com.selrodor.live.utils.media;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.StringRes;

import com.selrodor.live.R;
import com.selrodor.live.model.CUEData;
import com.selrodor.live.model.CUETriggerable;

import java.util.ArrayList;
import java.util.List;

public class DemoItemFactory {

    public static List<DemoItem> createDemoItems(@NonNull CUEData cueData) {
        // Capacity 5 matches the five possible entries; with no demo available the list is empty,
        // never null.
        List<DemoItem> items = new ArrayList<>(5);

        if (cueData.hasDemoLightShow()) {
            items.add(new DemoItem(CUETriggerable.TYPE_LIGHTSHOW, R.string.cue_demo_lightshow_title, R.string.cue_demo_one_player, R.drawable.cue_demo_ic_lightshows, R.drawable.cue_demo_ic_one_player));
        }
        if (cueData.hasDemoSelfieCam()) {
            items.add(new DemoItem(CUETriggerable.TYPE_SELFIECAM, R.string.cue_demo_selfiecam_title, R.string.cue_demo_one_player, R.drawable.cue_demo_ic_selfiecam, R.drawable.cue_demo_ic_one_player));
        }
        if (cueData.hasDemoTrivia()) {
            items.add(new DemoItem(CUETriggerable.TYPE_TRIVIA, R.string.cue_demo_trivia_title, R.string.cue_demo_one_player, R.drawable.cue_demo_ic_trivia, R.drawable.cue_demo_ic_one_player));
        }
        // Messaging and DJ use the two-player subtitle and icon, the other three the one-player
        // ones.
        if (cueData.hasDemoMessaging()) {
            items.add(new DemoItem(CUETriggerable.TYPE_MESSAGING, R.string.cue_demo_messaging_title, R.string.cue_demo_two_players, R.drawable.cue_demo_ic_message, R.drawable.cue_demo_ic_two_player));
        }
        if (cueData.hasDemoDJMode()) {
            items.add(new DemoItem(CUETriggerable.TYPE_DJ, R.string.cue_demo_dj_title, R.string.cue_demo_two_players, R.drawable.cue_demo_ic_dj, R.drawable.cue_demo_ic_two_player));
        }

        return items;
    }

    /**
     * Immutable value holder; its constructor is package-private, so entries are created only from
     * this package, such as by createDemoItems.
     */
    public static class DemoItem {
        private final int type;
        private final @StringRes int titleRes;
        private final @StringRes int subtitleRes;
        private final @DrawableRes int iconRes;
        /**
         * Drawable for the player count, one-player or two-player, shown beside the main icon.
         */
        private final @DrawableRes int secondIconRes;

        DemoItem(int type, @StringRes int titleRes, @StringRes int subtitleRes, @DrawableRes int iconRes, @DrawableRes int secondIconRes) {
            this.type = type;
            this.titleRes = titleRes;
            this.subtitleRes = subtitleRes;
            this.iconRes = iconRes;
            this.secondIconRes = secondIconRes;
        }

        public int getType() {
            return type;
        }

        public @StringRes int getTitleRes() {
            return titleRes;
        }

        public @StringRes int getSubtitleRes() {
            return subtitleRes;
        }

        public @DrawableRes int getIconRes() {
            return iconRes;
        }

        public @DrawableRes int getSecondIconRes() {
            return secondIconRes;
        }
    }
}
