package com.selrodor.engine;

import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Process;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.selrodor.engine.audio.AudioDataReceivedListener;
import com.selrodor.engine.audio.Recorder;

/**
 * The CUEEngine class used to run the CUE Engine and is the
 * central hub of the SDK. Use this object to set up the engine.
 */
@SuppressWarnings("unused")
@Keep
public class CUEEngine implements LifecycleObserver {
    private static final String LOG_TAG = "CUEEngine";

    /**
     * No error: everything is fine
     */
    @Keep
    public static final int SUCCESS = 0;
    /**
     * Error: engine library failed to initialize
     */
    @Keep
    public static final int ERROR_ENGINE_INIT_FAILED = -1;
    /**
     * Error: user has not granted record audio permission
     */
    @Keep
    public static final int ERROR_PERMISSION_NOT_GRANTED = -2;
    /**
     * Error: engine audio recorder failed to initialize
     */
    @Keep
    public static final int ERROR_RECORDER_INIT_FAILED = -3;

    /**
     * Created on the first getInstance call; the static block has already loaded the native
     * library by then.
     */
    private static CUEEngine sInstance = null;

    private final Object setupLock = new Object();

    static {
        // Runs once, when the class is first initialized; every native method below depends on
        // this library.
        System.loadLibrary("CUEEngine");
    }

    @Nullable
    private Recorder recorder = null;
    /**
     * One forwarder is shared by every recorder this engine creates, so captured audio always
     * reaches this engine's feedJNI.
     */
    private final AudioDataForwarder audioDataReceivedListener =
            new AudioDataForwarder();

    @Nullable
    private UserData userData = null;
    /**
     * Written under setupLock by startListening, stopListening and release.
     */
    private boolean isListening = false;
    @Nullable
    private CUEReceiverCallbackInterface receiverCallback = null;
    /**
     * The constructor for the CUE Engine
     */
    private CUEEngine() {
    }

    /**
     * Retrieve an instance of the CUEEngine
     * @return The instance of the CUEEngine
     */
    @NonNull
    @Keep
    public static CUEEngine getInstance() {
        if (sInstance == null) {
            sInstance = new CUEEngine();
        }

        return sInstance;
    }

    @Keep
    public void setReceiverCallback(@Nullable CUEReceiverCallbackInterface receiverCallback) {
        this.receiverCallback = receiverCallback;
    }

    /**
     * True from a successful setupWithAPIKey until release.
     */
    @Keep
    public boolean isReady() {
        synchronized (setupLock) {
            return recorder != null;
        }
    }

    private native void refresh();

    /**
     * Active only while startListening has registered this object with the process lifecycle.
     * Refreshes the native engine each time the app returns to the foreground.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    @Keep
    public void onForeground() {
        refresh();
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    @Keep
    public void onBackground() {
    }

    /**
     * Steps run in this order: user data, permission check, native setup, recorder. Returns
     * SUCCESS or one of the negative codes; a native setup failure is returned unchanged. Calling
     * this again replaces the existing recorder, which starts at once while the engine listens.
     */
    @Keep
    public int setupWithAPIKey(@NonNull Context context, @NonNull String apiKey) {
        // Runs before the permission check, so user data exists even when setup stops at the
        // permission check.
        UserData.init(context);
        if (userData == null) {
            userData = new UserData();
        }

        // check permissions
        if (ContextCompat.checkSelfPermission(
                context,
                android.Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            return ERROR_PERMISSION_NOT_GRANTED;
        }

        // set up the native engine
        int result = setupJNI(apiKey);
        if (result != SUCCESS) {
            return result;
        }

        // set up the recorder
        synchronized (setupLock) {
            // The old recorder is released before a new one is made, so repeated setup never keeps
            // two recorders open.
            if (recorder != null) {
                recorder.release();
                recorder = null;
            }

            recorder = Recorder.Factory.newInstance(context, audioDataReceivedListener);
            // On failure recorder stays null, so isReady returns false.
            if (recorder == null) {
                return ERROR_RECORDER_INIT_FAILED;
            }
            // A replaced recorder that was listening is followed by the new one.
            if (isListening) {
                recorder.startRecording();
            }
        }

        return SUCCESS;
    }

    /**
     * Before setup this only adds the lifecycle observer. Repeated calls do not restart capture,
     * because AudioRecorder ignores start while it is recording.
     */
    @Keep
    public void startListening() {
        synchronized (setupLock) {
            ProcessLifecycleOwner.get().getLifecycle().addObserver(this);
            if (recorder != null) {
                recorder.startRecording();
                isListening = true;
            }
        }
    }

    @Keep
    public void stopListening() {
        synchronized (setupLock) {
            ProcessLifecycleOwner.get().getLifecycle().removeObserver(this);
            if (recorder != null) {
                recorder.stopRecording();
                isListening = false;
            }
        }
    }

    /**
     * Unlike stopListening, this drops the recorder, so setupWithAPIKey must run again before
     * listening.
     */
    @Keep
    public void release() {
        synchronized (setupLock) {
            ProcessLifecycleOwner.get().getLifecycle().removeObserver(this);
            if (recorder != null) {
                recorder.release();
                recorder = null;
                isListening = false;
            }
        }
    }

    @Keep
    public boolean isListening() {
        return isListening;
    }

    @Keep
    @SuppressWarnings("unused")
    private void receiverCallbackJNI(String code) {
        // Read once into a local so a concurrent setReceiverCallback(null) cannot clear it between
        // the check and the call.
        CUEReceiverCallbackInterface receiverCallback = this.receiverCallback;
        if (receiverCallback == null) {
            return;
        }
        receiverCallback.run(code);
    }

    private native int setupJNI(String apiKey);

    public native int transmitMessage(String payload);

    public native String getConfig();

    public native String getEngineDeviceId();

    private native int feedJNI(float[] dataBuffer, int length, double sampleRate);


    /**
     * Returns null when the native output rate is below 40000 Hz; otherwise builds a mono 16-bit
     * streaming track with the minimum buffer size.
     */
    AudioTrack getAudioTrack() {
        final int minSize;

        int sampleRate = AudioTrack.getNativeOutputSampleRate(AudioManager.STREAM_SYSTEM);

        // audio maybe is not present on this device
        if (sampleRate < 40000) {
            return null;
        }

        // creating the sound buffer
        minSize = AudioTrack.getMinBufferSize(
                sampleRate,
                AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT);

        AudioTrack track = new AudioTrack(AudioManager.STREAM_RING, sampleRate,
                AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT,
                minSize,
                AudioTrack.MODE_STREAM);

        return track;
    }
    private native short[] getSoundBuf(int bufferSize, int sampleRate);
    public void sendChar(char code) {
        String cd = Character.toString(code);
    }

    /**
     * Each call starts a new thread at audio priority; the thread returns at once when no output
     * track can be made.
     */
    public void runSendingThread() {
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                Process.setThreadPriority(Process.THREAD_PRIORITY_AUDIO);
                AudioTrack track = getAudioTrack();
                if (track == null) {
                    return;
                }
                track.play();
                int size = 256;
                while(true) {
                    // The native code is asked for exactly size samples at the track's actual
                    // playback rate, and size samples are written.
                    short[] buf = getSoundBuf(size, track.getPlaybackRate());
                    track.write(buf, 0, size);
                }
            }
        });
        t.start();
    }

    /**
     * Runs on the recorder's worker thread and passes each block straight to native code.
     */
    final class AudioDataForwarder implements AudioDataReceivedListener {
        @Override
        public void onAudioDataReceived(
                @NonNull float[] dataBuffer, int length,
                int sampleRate) {

            feedJNI(dataBuffer, length, sampleRate);
        }
    }
}
