/*
 * Plays four fixed sound effects through one SoundPool held in static fields shared by the whole
 * process. init must run before play or stopAll, since both use the pool directly; it creates the
 * pool once, loads each sound and records the id SoundPool.load returns for it. play and stopAll
 * track, per sound, the last stream id, so a sound restarts instead of overlapping itself.
 */
package com.selrodor.live.utils.media;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.util.SparseIntArray;

import androidx.annotation.NonNull;

import com.selrodor.live.R;

public class SoundPlayer {

    private static final int[] SOUND_IDS = {1, 2, 3, 4};

    /**
     * Maps sound ids 1 to 4 to their raw resources; SOUND_IDS lists the same keys and fixes the
     * load order.
     */
    private static final SparseIntArray soundResources = new SparseIntArray();
    static {
        soundResources.put(1, R.raw.cue_rules_countdown);
        soundResources.put(2, R.raw.cue_question_countdown);
        soundResources.put(3, R.raw.cue_answer_correct);
        soundResources.put(4, R.raw.cue_answer_incorrect);
    }

    private static SoundPool soundPool = null;
    /**
     * Holds the ids returned by SoundPool.load, not playing streams; a sound never loaded reads as
     * 0.
     */
    private static SparseIntArray streamIds = new SparseIntArray();
    private static SparseIntArray playingStreams = new SparseIntArray();

    public static void init(@NonNull Context context) {
        if (soundPool != null) {
            return;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // on Lollipop and above CUE uses SoundPool.Builder to create SoundPool
            AudioAttributes attributes = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_GAME)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build();

            soundPool = new SoundPool.Builder()
                    .setAudioAttributes(attributes)
                    .build();
        }
        // on older versions CUE uses old deprecated SoundPool constructor
        else {
            /* deprecated */
            soundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 1);
        }

        for (int soundId : SOUND_IDS) {
            int resId = soundResources.get(soundId);
            int streamId = soundPool.load(context, resId, 1);
            streamIds.put(soundId, streamId);
        }
    }

    public static void play(int soundId, boolean singleInstance) {
        int streamId = streamIds.get(soundId);
        int playingStreamId = playingStreams.get(soundId);

        //stop previous sound
        if (playingStreamId > 0) {
            soundPool.stop(playingStreamId);
        }

        // A loop of -1 repeats until stopped and 0 plays once; the stream id returned, 0 on
        // failure, replaces the previous one for this sound.
        int loop = singleInstance ? -1 : 0;
        int nextStreamId = soundPool.play(streamId, 1f, 1f, 1, loop, 1.0f);
        playingStreams.put(soundId, nextStreamId);
    }

    public static void stopAll() {
        for (int soundId : SOUND_IDS) {
            int streamId = playingStreams.get(soundId);

            if (streamId > 0) {
                soundPool.stop(streamId);
            }
        }
    }
}
