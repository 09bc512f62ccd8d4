/*
 * Ties the CUEEngine's listening to the owning activity's lifecycle. The constructor runs
 * process-wide setup once and registers the controller as a lifecycle observer. ON_CREATE wires
 * observers on the activity-scoped CUEDataViewModel and sets the data selection. ON_START starts
 * listening and sets the selection again, ON_STOP stops listening, and ON_DESTROY unregisters.
 * Each CUEData update reconfigures the engine and resumes listening if it was requested or
 * running. startListening, stopListening and setupEngine synchronize on the controller.
 */
package com.selrodor.live;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.annotation.Keep;
import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.Observer;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ViewModelProviders;

import com.selrodor.engine.CUEEngine;
import com.selrodor.live.model.CUEData;
import com.selrodor.live.model.CUETone;
import com.selrodor.live.pair.StringPair;
import com.selrodor.live.utils.AppExecutors;
import com.selrodor.live.utils.LiveDataUtils;
import com.selrodor.live.utils.media.CueHelper;
import com.selrodor.live.utils.media.SoundPlayer;
import com.selrodor.live.viewmodel.CUEDataViewModel;
import com.selrodor.live.viewmodel.CUEToneViewModel;
import com.selrodor.live.viewmodel.CUEViewModelFactory;
import com.facebook.drawee.backends.pipeline.Fresco;

@Keep
public class CUEController implements LifecycleObserver {
    private static final String TAG = CUEController.class.getSimpleName();
    private static final boolean DEBUG = false;

    private static final int LISTENING_ACTION_DELAY = 50;
    /**
     * Requested from the permission controller when setupEngine finds record-audio missing.
     * checkPermissions tests only RECORD_AUDIO, so the camera grant alone never triggers a
     * request.
     */
    private static final String[] CAPTURE_PERMISSIONS = new String[]{
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.CAMERA
    };

    @NonNull
    private final CUEPermissionController mPermissionController;
    @NonNull
    private final LifecycleOwner mLifecycleOwner;
    @NonNull
    private final FragmentActivity mOwner;
    @NonNull
    private final Context mContext;

    /**
     * Static, so init runs once per process even when the activity is recreated with a new
     * controller.
     */
    private static boolean sIsInitialized = false;

    private CUEDataViewModel mViewModel;

    /**
     * Set by startListening once the permission check passes, even if engine setup then fails. The
     * next data update therefore retries listening.
     */
    private boolean isListeningRequested = false;
    private boolean isListeningStarted = false;

    @NonNull
    private final Observer<Boolean> mDownloadDataObserver = new Observer<Boolean>() {
        @Override
        public void onChanged(@Nullable Boolean isEnabled) {
            if (isEnabled == null) return;
            mViewModel.setLoadEnabled(isEnabled);
        }
    };

    @NonNull
    private final Observer<CUEData> mCueDataObserver = new Observer<CUEData>() {
        @Override
        public void onChanged(@Nullable CUEData cueData) {
            setupEngine(mContext, cueData);
            setupEngine(mContext, cueData);

            if (isListening()) {
                startListening();
            }
        }
    };

    /**
     * Observing the trigger LiveData keeps it active for this lifecycle.
     */
    private final Observer<CUETone> mTriggerObserver = LiveDataUtils.createDumbObserver();

    @Keep
    @MainThread
    public CUEController(@NonNull FragmentActivity owner,
                         @NonNull CUEPermissionController permissionController) {
        // The application context is used, so mContext and the static setup do not hold the
        // activity.
        Context context = owner.getApplicationContext();
        init(context);
        mContext = context;
        mOwner = owner;
        mLifecycleOwner = owner;
        mPermissionController = permissionController;
        // Until onCreated runs, mViewModel is unset. An observer added after the lifecycle has
        // moved on is brought up to the current state, including ON_CREATE and, if already
        // reached, ON_START, so onCreated still runs first.
        mLifecycleOwner.getLifecycle().addObserver(this);
    }

    @MainThread
    private static void init(@NonNull Context context) {
        if (sIsInitialized) return;

        AppExecutors.init();
        SoundPlayer.init(context);

        // Boolean.parseBoolean is true only for "true" (any case). Any other resource value skips
        // Fresco.
        boolean useFresco = Boolean.parseBoolean(context.getString(R.string.cue_use_fresco));
        if (useFresco) {
            Fresco.initialize(context);
        }

        sIsInitialized = true;
    }

    /**
     * Without record-audio permission, it asks for permissions and returns false. Otherwise it
     * stops any listening, reconfigures with the API key, and reports whether the engine is ready
     * afterwards.
     */
    private synchronized boolean setupEngine(@NonNull Context context, @Nullable CUEData cueData) {
        if (!checkPermissions()) {
            mPermissionController.requestPermissions(CAPTURE_PERMISSIONS);
            return false;
        }

        CUEEngine cueEngine = CUEEngine.getInstance();
        // Stopping here means every caller must start listening again afterwards, as the data
        // observer and startListening do.
        cueEngine.stopListening();

        cueEngine.setupWithAPIKey(context, CueHelper.getApiKey(context));

        if (cueEngine.isReady()) {
            return true;
        } else {
            return false;
        }
    }

    @Keep
    public synchronized boolean startListening() {
        // With no permission, it returns false without asking for it and without setting the
        // request flag.
        if (!checkPermissions()) {
            return false;
        }

        isListeningRequested = true;
        // Setup runs only when the engine is not ready. The current data value may still be null
        // at this point.
        if (!CUEEngine.getInstance().isReady()) {
            CUEData cueData = mViewModel.getCueData().getValue();
            if (!setupEngine(mContext, cueData)) {
                return false;
            }
        }

        CUEEngine.getInstance().startListening();
        isListeningStarted = true;
        return true;
    }

    @Keep
    public synchronized void stopListening() {
        // Does nothing unless this controller itself started the engine.
        if (!isListeningStarted) return;

        CUEEngine.getInstance().stopListening();
        isListeningStarted = false;
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
    public void onCreated() {
        mViewModel = ViewModelProviders.of(mOwner).get(CUEDataViewModel.class);

        LiveDataUtils.reObserve(mViewModel.getCueData(), mLifecycleOwner, mCueDataObserver);
        LiveDataUtils.reObserve(mViewModel.getSelectionResult(), mLifecycleOwner, mDownloadDataObserver);

        LiveDataUtils.reObserve(
                ViewModelProviders.of(mOwner, new CUEViewModelFactory(mViewModel)).get(CUEToneViewModel.class).getTrigger(),
                mLifecycleOwner,
                mTriggerObserver
        );

        // Enables loading, then selects the pair of endpoint URL and data file name.
        mViewModel.setLoadEnabled(true);
        mViewModel.setSelection(
                new StringPair(
                        CueHelper.getEndpointUrl(mContext),
                        mContext.getString(R.string.cue_data_json_file)
                )
        );
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    public void onStart() {
        startListening();
        // The same pair is selected again on every start.
        mViewModel.setSelection(
                new StringPair(
                        CueHelper.getEndpointUrl(mContext),
                        mContext.getString(R.string.cue_data_json_file)
                )
        );
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    public void onStop() {
        stopListening();
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    public void onDestroy() {
        // Unregisters so the destroyed activity's lifecycle no longer holds this controller.
        mLifecycleOwner.getLifecycle().removeObserver(this);
    }

    /**
     * True once listening has been requested, even if it never started.
     */
    private boolean isListening() {
        return isListeningRequested || isListeningStarted;
    }

    /**
     * Called on the application context, so this checks the app's own grant.
     */
    private boolean checkPermissions() {
        return mContext.checkCallingOrSelfPermission(Manifest.permission.RECORD_AUDIO)
                == PackageManager.PERMISSION_GRANTED;
    }
}
