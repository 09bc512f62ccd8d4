/*
 * Exercises the selfie-cam screen that symbol 3.1.1 opens. It covers the count-down, the JPEG
 * saved in the app's CUELive folder, the filter list, saving to the media store, sharing through a
 * chooser, and retaking. The shadow camera delivers no picture, so countDownToPicture waits for
 * the count-down view to appear and then hide. It then calls the fragment's shutter and picture
 * callbacks itself, using a JPEG from CaptureTest. A separate test stops the activity right after
 * the tone and checks that no count-down appears.
 */
package com.selrodor.live;

import static com.bridania.bet.Waits.play;
import static com.bridania.bet.Waits.playUntil;
import static com.selrodor.live.CueTestSupport.ALL_PERMISSIONS;
import static com.selrodor.live.CueTestSupport.screen;
import static com.selrodor.live.ToneRoutingTest.hear;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.selrodor.live.fragments.CUESelfieCamFragment;
import com.selrodor.live.view.AutoFitTextureView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

/** A selfie-cam tone counts down, takes a photo, offers filters, saves, shares and retakes. */
@RunWith(RobolectricTestRunner.class)
public class SelfieCamTest {

    private ActivityController<CUEActivity> controller;
    private CUEActivity activity;
    /**
     * Set only in the main test, once the tone has opened the selfie screen.
     */
    private CUESelfieCamFragment selfie;

    @Before
    public void startLiveScreen() throws Exception {
        LightShowTest.deviceCameraAndMedia();
        controller = CueTestSupport.start(ALL_PERMISSIONS);
        activity = controller.get();
    }

    @Test
    public void aScreenStoppedBeforeTheCountDownStartsTakesNoPicture() throws Exception {
        hear("3.1.1");
        // Stopping the activity before any looper time runs means the count-down view stays GONE
        // through the 1.5 s played afterwards.
        controller.pause().stop();
        play(1500);
        assertEquals(View.GONE, view(R.id.selfie_cam_count_down_view).getVisibility());
    }

    private File[] photos() {
        // listFiles returns null when the CUELive folder does not exist yet, and an empty array is
        // returned in that case.
        File[] files = new File(activity.getFilesDir(), "CUELive").listFiles((dir, name) -> name.endsWith(".jpg"));
        return files == null ? new File[0] : files;
    }

    private View view(int id) {
        return activity.findViewById(id);
    }

    /** Runs the count-down to its picture; the camera's shadow gives none, so the test hands it over. */
    private void countDownToPicture(long maxMillis) throws InterruptedException {
        // Waits up to 2 s for the count-down to show, then up to maxMillis for it to hide; the 100
        // ms play lets the capture request post before the callbacks are called.
        playUntil(() -> view(R.id.selfie_cam_count_down_view).getVisibility() == View.VISIBLE, 2000);
        playUntil(() -> view(R.id.selfie_cam_count_down_view).getVisibility() == View.GONE, maxMillis);
        play(100);
        // The shutter callback comes before the picture, the order in which Camera delivers them.
        selfie.onShutter();
        selfie.onPictureTaken(CaptureTest.jpeg(), 0);
    }

    private static String uri(View drawee) {
        // Image checks match on this controller text, which reads "null" when the drawee has no
        // controller.
        return String.valueOf(((SimpleDraweeView) drawee).getController());
    }

    @Test
    public void countdownPhotoFiltersSaveShareAndRetake() throws Exception {
        hear("3.1.1");
        selfie = (CUESelfieCamFragment) screen(activity);
        LightShowTest.surfaceReady(selfie);
        assertEquals("Smile for the stage!", ((TextView) view(R.id.selfie_cam_title_view)).getText().toString());
        AutoFitTextureView preview = (AutoFitTextureView) view(R.id.cue_texture_view);
        // The preview must be 4:5 width to height within 5: four times the height against five
        // times the width, so width 1080 needs a height near 1350 (5400 each).
        assertEquals(4 * preview.getMeasuredHeight(), 5 * preview.getMeasuredWidth(), 5);
        assertTrue(uri(view(R.id.selfie_cam_bottom_image_view)).contains("selfie_bottom.png"));

        // 4 s bounds the first count-down, and the retake below allows 6 s.
        countDownToPicture(4000);
        // The photo file appears first, then the filter list, and the image view shows that file's
        // name.
        playUntil(() -> photos().length == 1, 3000);
        playUntil(() -> view(R.id.selfie_cam_filters_recycler_view) != null, 3000);
        assertTrue(uri(view(R.id.selfie_cam_image)).contains(photos()[0].getName()));

        RecyclerView filters = (RecyclerView) view(R.id.selfie_cam_filters_recycler_view);
        StringBuilder names = new StringBuilder();
        // Rows 0 to 2 are bound straight through the adapter with view type 0, so the names are
        // read even when not every row is laid out.
        for (int position = 0; position < 3; position++) {
            RecyclerView.ViewHolder row = filters.getAdapter().createViewHolder(filters, 0);
            filters.getAdapter().bindViewHolder(row, position);
            names.append(((TextView) row.itemView).getText()).append(';');
        }
        assertEquals("Stage;Confetti;No filter;", names.toString());
        // Half a second of play lets the recycler lay out its children before the Stage row is
        // clicked.
        play(500);
        for (int i = 0; i < filters.getChildCount(); i++) {
            if ("Stage".contentEquals(((TextView) filters.getChildAt(i)).getText())) {
                filters.getChildAt(i).performClick();
            }
        }
        playUntil(() -> view(R.id.selfie_cam_filters_image).getVisibility() == View.VISIBLE, 2000);
        assertTrue(uri(view(R.id.selfie_cam_filters_image)).contains("filter_stage.png"));

        // Counting insert statements first means the save's own insert is the one at index
        // beforeSave.
        int beforeSave = shadowOf(activity.getContentResolver()).getInsertStatements().size();
        view(R.id.selfie_cam_filters_save_text).performClick();
        playUntil(() -> shadowOf(activity.getContentResolver()).getInsertStatements().size() > beforeSave, 5000);
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                shadowOf(activity.getContentResolver()).getInsertStatements().get(beforeSave).getUri());

        view(R.id.selfie_cam_filters_share_button).performClick();
        playUntil(() -> shadowOf(activity).peekNextStartedActivityForResult() != null, 5000);
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        Uri stream = share.getParcelableExtra(Intent.EXTRA_STREAM);
        // The shared stream must be a content URI under the provider's cue_live path, ending with
        // the file's own name.
        assertEquals("content://com.bridania.bet.provider/cue_live/" + new File(stream.getPath()).getName(), stream.toString());
        assertEquals("Me at Bridania Fest", share.getStringExtra(Intent.EXTRA_TEXT));

        // Keeps the first photo's image text so the retaken photo can be told apart by a different
        // URI.
        String firstPhoto = uri(view(R.id.selfie_cam_image));
        view(R.id.selfie_cam_filters_retake_text).performClick();
        // Retake hides the photo at once and starts a new count-down.
        assertEquals(View.GONE, view(R.id.selfie_cam_image).getVisibility());
        countDownToPicture(6000);
        playUntil(() -> view(R.id.selfie_cam_image).getVisibility() == View.VISIBLE
                && !uri(view(R.id.selfie_cam_image)).equals(firstPhoto), 3000);
    }
}
