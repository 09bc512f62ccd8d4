package com.selrodor.live;

import static com.bridania.bet.Waits.waitFor;
import static com.selrodor.live.CueTestSupport.ALL_PERMISSIONS;
import static com.selrodor.live.CueTestSupport.screen;
import static com.bridania.bet.Waits.play;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.selrodor.live.fragments.CUELightShowFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowMediaScannerConnection;

import java.io.File;

/** J16: the Live screen's record button takes a photo on a tap and records a clip while held. */
@RunWith(RobolectricTestRunner.class)
public class CaptureTest {

    private CUEActivity activity;
    private CUELightShowFragment live;
    private View record;

    @Before
    public void startLiveScreen() throws Exception {
        LightShowTest.deviceCameraAndMedia();
        activity = CueTestSupport.start(ALL_PERMISSIONS).get();
        live = (CUELightShowFragment) screen(activity);
        LightShowTest.surfaceReady(live);
        record = live.getView().findViewById(R.id.light_show_record);
    }

    private void touch(int action) {
        long now = SystemClock.uptimeMillis();
        record.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 10, 10, 0));
    }

    private File[] saved(String extension) {
        File[] files = new File(activity.getFilesDir(), "CUELive").listFiles((dir, name) -> name.endsWith(extension));
        return files == null ? new File[0] : files;
    }

    @Test
    public void tapSavesAPhoto() throws Exception {
        touch(MotionEvent.ACTION_DOWN);
        touch(MotionEvent.ACTION_UP);
        // The camera's shadow hands the picture back at once; the photo is saved in the background.
        // (Its copy into the media store decodes it with ImageDecoder, which Robolectric's legacy
        // graphics can't do.)
        waitFor(() -> saved(".jpg").length == 1 && saved(".jpg")[0].length() > 0);
        assertTrue(record.isEnabled());
    }

    @Test
    public void holdRecordsAClipOfAtLeastTheMinimumLength() throws Exception {
        ShadowCamcorderProfile.addProfile(0, CamcorderProfile.QUALITY_HIGH,
                ShadowCamcorderProfile.createProfile(0, CamcorderProfile.QUALITY_HIGH, 10, 30,
                        MediaRecorder.OutputFormat.MPEG_4, MediaRecorder.VideoEncoder.H264, 2000000, 30,
                        1280, 720, MediaRecorder.AudioEncoder.AAC, 128000));
        ShadowMediaScannerConnection.reset();
        touch(MotionEvent.ACTION_DOWN);
        play(700);
        touch(MotionEvent.ACTION_UP);
        // Released before the minimum length: the clip's stop waits for it.
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().isEmpty());
        play(2000);
        assertEquals(1, ShadowMediaScannerConnection.getSavedPaths().size());
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().iterator().next().matches(".*/CUELive/cue-.*\\.mp4"));
    }
}
