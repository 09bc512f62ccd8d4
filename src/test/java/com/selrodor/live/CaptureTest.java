/*
 * Exercises the Live screen's record button: a quick tap saves a photo, and a held press records a
 * video clip. Setup calls LightShowTest's helpers, deviceCameraAndMedia before the activity starts
 * and surfaceReady once the Live fragment exists, and then looks up the button. touch sends raw
 * MotionEvents, so the length of a press is set by how much the test plays between the down and
 * the up. Results are checked as files in the app's CUELive directory, as content resolver inserts
 * and as media scanner paths.
 */
package com.selrodor.live;

import static com.bridania.bet.Waits.waitFor;
import static com.selrodor.live.CueTestSupport.ALL_PERMISSIONS;
import static com.selrodor.live.CueTestSupport.screen;
import static com.bridania.bet.Waits.play;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;

import com.selrodor.live.fragments.CUELightShowFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowMediaScannerConnection;

import java.io.ByteArrayOutputStream;
import java.io.File;

/** The Live screen's record button takes a photo on a tap and records a clip while held. */
@RunWith(RobolectricTestRunner.class)
public class CaptureTest {

    /**
     * All three fields are set again by startLiveScreen before each test.
     */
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
        // The down time and event time are both now, at (10,10) inside the view, with meta state
        // 0.
        long now = SystemClock.uptimeMillis();
        record.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 10, 10, 0));
    }

    private File[] saved(String extension) {
        // Filters by extension; listFiles returns null while the directory doesn't exist yet,
        // which becomes an empty array so waitFor can poll before the first save.
        File[] files = new File(activity.getFilesDir(), "CUELive").listFiles((dir, name) -> name.endsWith(extension));
        return files == null ? new File[0] : files;
    }

    /** A picture as the device's camera hands it back. */
    static byte[] jpeg() {
        // A 40x50 magenta bitmap compressed to JPEG at quality 90 gives real JPEG bytes that the
        // fragment can save.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap picture = Bitmap.createBitmap(40, 50, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.MAGENTA);
        picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    @Test
    public void tapSavesAPhotoIntoTheMediaStore() throws Exception {
        touch(MotionEvent.ACTION_DOWN);
        touch(MotionEvent.ACTION_UP);
        // The camera's shadow answers with no picture; the device's camera gives a JPEG.
        live.onPictureTaken(jpeg(), 0);
        // Waits until exactly one .jpg exists and it is no longer empty.
        waitFor(() -> saved(".jpg").length == 1 && saved(".jpg")[0].length() > 0);
        waitFor(() -> !shadowOf(activity.getContentResolver()).getInsertStatements().isEmpty());
        // The first insert the content resolver recorded targets the external images table.
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                shadowOf(activity.getContentResolver()).getInsertStatements().get(0).getUri());
        // Once the photo is saved, the button is enabled again for the next capture.
        assertTrue(record.isEnabled());
    }

    @Test
    public void holdRecordsAClipOfAtLeastTheMinimumLength() throws Exception {
        // Registers a high-quality profile for camera 0 (MPEG-4, H.264, 1280x720, AAC), so the
        // recorder can be configured under the shadow.
        ShadowCamcorderProfile.addProfile(0, CamcorderProfile.QUALITY_HIGH,
                ShadowCamcorderProfile.createProfile(0, CamcorderProfile.QUALITY_HIGH, 10, 30,
                        MediaRecorder.OutputFormat.MPEG_4, MediaRecorder.VideoEncoder.H264, 2000000, 30,
                        1280, 720, MediaRecorder.AudioEncoder.AAC, 128000));
        // Clears paths scanned by earlier tests, so the count below covers this clip alone.
        ShadowMediaScannerConnection.reset();
        touch(MotionEvent.ACTION_DOWN);
        // The press lasts 700 ms, which is shorter than the minimum, so nothing has been scanned
        // yet at release.
        play(700);
        touch(MotionEvent.ACTION_UP);
        // Released before the minimum length: the clip's stop waits for it.
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().isEmpty());
        // After another 2000 ms the clip has stopped, and exactly one .mp4 named cue-... under
        // CUELive has been scanned.
        play(2000);
        assertEquals(1, ShadowMediaScannerConnection.getSavedPaths().size());
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().iterator().next().matches(".*/CUELive/cue-.*\\.mp4"));
    }
}
