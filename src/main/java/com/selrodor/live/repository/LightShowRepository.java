/*
 * Plays a light show as a timed series of events on the main looper. playLightShow replaces any
 * running show with a new SequenceHandler. The handler works out where the show should be by the
 * current clock, schedules one message per flash at startTime plus that flash's offset, and
 * finally a done message. Each show gets its own LiveData, and stopLightShow cancels pending
 * messages and posts null to it.
 */
package com.selrodor.live.repository;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import androidx.annotation.IntDef;
import androidx.annotation.IntRange;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.selrodor.live.model.lightshow.Flash;
import com.selrodor.live.model.lightshow.LightShow;

import java.util.List;

public class LightShowRepository {
    @Nullable
    private SequenceHandler handler;

    public LiveData<SequenceEvent> playLightShow(@NonNull SequenceRequest request) {
        stopLightShow();

        MutableLiveData<SequenceEvent> resultData = new MutableLiveData<>();
        handler = new SequenceHandler(request, Looper.getMainLooper(), resultData);
        // Message 1 starts the sequence. Message 3 fires one flash, with its index in arg1 and the
        // Flash in obj. Message 4 marks the end.
        handler.sendEmptyMessage(1);

        return resultData;
    }

    public void stopLightShow() {
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
            // The null tells observers of this show that it was stopped. Dropping the handler
            // makes a later stop do nothing.
            handler.resultData.postValue(null);

            handler = null;
        }
    }

    public static class SequenceRequest {
        @NonNull
        private final LightShow lightShow;
        /**
         * Wall-clock milliseconds that flash offsets are added to; it is compared with
         * System.currentTimeMillis.
         */
        private final long startTime;

        public SequenceRequest(@NonNull LightShow lightShow, long startTime) {
            this.lightShow = lightShow;
            this.startTime = startTime;
        }
    }

    final class SequenceHandler extends Handler {
        @NonNull
        private final SequenceRequest request;
        @NonNull
        final MutableLiveData<SequenceEvent> resultData;

        SequenceHandler(@NonNull SequenceRequest request, @NonNull Looper mainLooper, @NonNull MutableLiveData<SequenceEvent> resultData) {
            super(mainLooper);
            this.request = request;

            this.resultData = resultData;
        }

        @Override
        public final void handleMessage(@NonNull Message msg) {
            switch (msg.what) {
                case 1: {
                    // Skips flashes that have already ended. Take startTime 10000, flashes at 0,
                    // 500 and 1000 each lasting 100, and a clock of 10700: the first two end at
                    // 10100 and 10600, so flashIdx becomes 2. For a list ordered by start time,
                    // this is the first flash that has not yet ended.
                    List<Flash> sequence = request.lightShow.getSequence();
                    int flashIdx = 0;
                    for (int i = 0; i < sequence.size(); i++) {
                        Flash flash = sequence.get(i);
                        long stopPlayTime = request.startTime + flash.getStartTime() + flash.getDuration();
                        if (System.currentTimeMillis() > stopPlayTime) {
                            flashIdx = i + 1;
                        }
                    }

                    scheduleFlash(flashIdx);

                    // This first event carries type 0, which is neither FLASH_ON nor DONE, and no
                    // flash.
                    resultData.postValue(new SequenceEvent(request.lightShow, 0, null));
                    break;
                }
                case 3: {
                    int flashIndex = msg.arg1;
                    Flash flash = (Flash) msg.obj;

                    resultData.postValue(new SequenceEvent(request.lightShow, SequenceEvent.Type.FLASH_ON, flash));
                    // Each flash schedules the next one when it fires, so at most one flash
                    // message is pending at a time.
                    scheduleFlash(flashIndex + 1);
                    break;
                }
                case 4: {
                    resultData.postValue(new SequenceEvent(request.lightShow, SequenceEvent.Type.DONE, null));
                    break;
                }
            }
        }


        private void scheduleFlash(@IntRange(from = 0) int flashIndex) {
            List<Flash> sequence = request.lightShow.getSequence();
            if (flashIndex >= sequence.size()) {
                // send message after last flash
                sendEmptyMessageDelayed(4, 200);
                return;
            }

            Flash flash = sequence.get(flashIndex);

            // schedule flash
            long nextFlashStart = request.startTime + flash.getStartTime();
            // A flash that has started but not ended gives a negative delay, which Handler treats
            // as zero, so it fires at once. In the example above, the third flash waits 11000 -
            // 10700 = 300 ms.
            long delay = nextFlashStart - System.currentTimeMillis();
            Message msg = obtainMessage();
            msg.what = 3;
            msg.arg1 = flashIndex;
            msg.obj = flash;
            sendMessageDelayed(msg, delay);
        }
    }

    public static class SequenceEvent {
        @IntDef({Type.FLASH_ON, Type.DONE})
        public @interface Type {
            int FLASH_ON = 1;
            int DONE = 2;
        }

        @NonNull
        private final LightShow lightShow;
        private final @Type
        int eventType;
        @Nullable
        private final Flash flash;

        private SequenceEvent(@NonNull LightShow lightShow,
                              @Type int eventType,
                              @Nullable Flash flash) {
            this.lightShow = lightShow;
            this.eventType = eventType;
            this.flash = flash;
        }

        @NonNull
        public LightShow getLightShow() {
            return lightShow;
        }

        @Type
        public int getEventType() {
            return eventType;
        }

        @Nullable
        public Flash getFlash() {
            return flash;
        }
    }
}
