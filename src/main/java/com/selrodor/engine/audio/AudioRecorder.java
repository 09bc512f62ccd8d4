/*
 * Records microphone audio on one dedicated audio-priority thread and passes each block, scaled to
 * floats in [-1, 1), to a listener. startRecording submits the recording task, which opens an
 * AudioRecord through the factory, reads 128 samples at a time and keeps going until the shared
 * recording flag is cleared, a read fails or the record stops. If it hears 100000 zero samples in
 * a row it reopens the record on the fallback source. stopRecording clears the flag and releases
 * the record from the caller's thread, and synchronized create and release methods keep the two
 * threads from changing the record at once.
 */
package com.selrodor.engine.audio;

import android.content.Context;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.os.Process;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicBoolean;

class AudioRecorder implements Recorder {
    private static final String logTag = AudioRecorder.class.getSimpleName();
    @NonNull
    private final AudioManager audioManager;
    @NonNull
    private final AudioDataReceivedListener listener;
    @NonNull
    private final ExecutorService executor =
            Executors.newSingleThreadExecutor(new PriorityThreadFactory());
    @NonNull
    private final RecordingTask recordingTask = new RecordingTask();
    /**
     * Set by startRecording and cleared by stopRecording on the caller's thread, and read by the
     * recording loop on the worker thread.
     */
    private final AtomicBoolean recording = new AtomicBoolean(false);
    @Nullable
    private Future<?> recordingFuture;
    @Nullable
    private AudioRecord audioRecord;

    /**
     * Static, so every instance shares it; its 128 slots match the 128-sample read buffer, so
     * frameCount never exceeds its length, and its contents are overwritten on the next read.
     */
    private static float[] sampleBuffer = new float[128];
    private AudioRecorder(
            @NonNull AudioManager audioManager,
            @NonNull AudioDataReceivedListener listener) {
        this.audioManager = audioManager;
        this.listener = listener;
    }

    /**
     * Returns null when the context gives no audio service.
     */
    @Nullable
    static AudioRecorder create(
            @NonNull Context context,
            @NonNull AudioDataReceivedListener listener) {
        AudioManager audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
        if (audioManager != null) {
            return new AudioRecorder(audioManager, listener);
        }

        return null;
    }

    @Override
    public boolean isRecording() {
        // A task that ended on a failure leaves the flag set, so its future is checked as well.
        return recording.get() && recordingFuture != null && !recordingFuture.isDone();
    }

    @Override
    public void startRecording() {
        if (isRecording()) {
            return;
        }

        // submit recordingTask to executor
        if (recordingFuture != null && !recordingFuture.isDone()) {
            recordingFuture.cancel(true);
        }

        recording.set(true);
        recordingFuture = executor.submit(recordingTask);
    }

    @Override
    public void stopRecording() {
        if (!recording.get()) {
            return;
        }

        // Clearing the flag ends the loop after its current read, and releasing here also stops a
        // read in progress, which the task's catch absorbs; cancel(false) drops a task still
        // waiting in the queue without interrupting one that has started.
        recording.set(false);
        releaseAudioRecord();
        if (recordingFuture != null) {
            recordingFuture.cancel(false);
        }
    }

    @Override
    public void release() {
        // Releasing does the same as stopping here.
        stopRecording();
    }

    /**
     * Releases any earlier record first, so switching sources never leaves two records open, and
     * throws when creation or start fails, which ends the recording task.
     */
    private synchronized void startAudioRecord(boolean download) throws IllegalStateException {
        releaseAudioRecord();
        int audioSource = AudioUtils.audioSource(download);
        audioRecord = AudioRecordFactory.createAudioRecord(audioManager, audioSource);

        if(audioRecord == null) {
            throw new IllegalStateException("Fail to create audio record");
        }

        audioRecord.startRecording();

        if (audioRecord.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
            throw new IllegalStateException(
                    "Audio recorder fail to start recording: " + audioRecord.getRecordingState());
        }
    }

    private synchronized void releaseAudioRecord() {
        if (audioRecord == null) {
            return;
        }

        // stop is only called on an initialized record, and release runs in either case.
        if (audioRecord.getState() == AudioRecord.STATE_INITIALIZED) {
            audioRecord.stop();
        }

        audioRecord.release();
        audioRecord = null;
    }

    final class RecordingTask implements Runnable {

        @SuppressWarnings({"ConstantConditions"})
        @Override
        public void run() {
            int channelSize = 1;
            short[] buffer = new short[channelSize * 128];

            // Counts zero samples in a row across reads, while maxSilence keeps the longest run
            // that ended on a non-zero sample.
            int stillSilenceCount = 0;
            int maxSilence = 0;
            // The first record uses the primary source; once switched to the fallback it stays
            // there for the rest of this task.
            boolean download = false;

            try {
                startAudioRecord(download);

                while (recording.get() && audioRecord != null
                        && audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                    int dataSize = audioRecord.read(buffer, 0, buffer.length);
                    // A negative result is an AudioRecord error code and ends recording.
                    if (dataSize < 0) {
                        break;
                    }

                    if (dataSize > buffer.length) {
                        continue;
                    }

                    // check for silence
                    for (int i = 0; i < dataSize; ++i) {
                        if (buffer[i] == 0) { // need to make sure data is exactly zero
                            stillSilenceCount++;
                        }
                        else {
                            if (stillSilenceCount > maxSilence) {
                                maxSilence = stillSilenceCount;
                            }
                            stillSilenceCount = 0;
                        }
                    }

                    // after a long run of exactly-zero samples, restart with the fallback audio source
                    if (stillSilenceCount >= 100000) {
                        stillSilenceCount = 0;
                        maxSilence = 0;
                        download = true;
                        startAudioRecord(download);
                        continue;
                    }

                    // With one channel the frame count equals the sample count; dividing by 32768
                    // maps -32768 to -1.0 and 16384 to 0.5.
                    int frameCount = dataSize / channelSize;
                    for (int i = 0; i < frameCount; i++) {
                        sampleBuffer[i] = buffer[i] / 32768.0f;
                    }

                    // use channel 1
                    listener.onAudioDataReceived(
                            sampleBuffer,
                            frameCount,
                            audioRecord.getSampleRate());
                }
            }
            catch (Exception e) {
                // recording ends on any failure
            }
            finally {
                // Runs on every exit, whether normal, on a break or on an exception, so the record
                // never outlives the task.
                releaseAudioRecord();
            }
        }
    }

    /**
     * Thread priority is raised inside the new thread's run, since Process.setThreadPriority
     * applies to the thread that calls it.
     */
    static final class PriorityThreadFactory implements ThreadFactory {
        @Override
        public Thread newThread(@NonNull Runnable runnable) {
            return new Thread(runnable) {
                @Override
                public void run() {
                    Process.setThreadPriority(Process.THREAD_PRIORITY_AUDIO);
                    super.run();
                }
            };
        }
    }
}
