/*
 * Drives the demo tab of the CUE activity from start to finish under Robolectric. Each test starts
 * the activity with all permissions, switches navigation to the demo list and loads the first demo
 * until its submit button is enabled. The main test walks from the loading page through the
 * airplane-mode page to the trigger page. It checks that the bundled trigger sound plays at full
 * music volume, sends the heard tone back through the engine, expects a running light-show
 * fragment in the list's flow, and then backs out twice. The second test makes every media source
 * report no media, so the trigger cannot play and the failure snackbar shows.
 */
package com.selrodor.live;

import static com.bridania.bet.Waits.play;
import static com.bridania.bet.Waits.playUntil;
import static com.selrodor.live.CueTestSupport.ALL_PERMISSIONS;
import static com.selrodor.live.CueTestSupport.screen;
import static com.selrodor.live.CueTestSupport.selectNavigation;
import static com.selrodor.live.ToneRoutingTest.hear;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.media.AudioManager;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.selrodor.live.fragments.BaseLightShowFragment;
import com.selrodor.live.fragments.CUEDemoListFragment;
import com.selrodor.live.utils.media.FlashEffects;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;

/** The demo list, its loading and trigger pages, and the demo tone opening the demo. */
@RunWith(RobolectricTestRunner.class)
public class DemoTest {

    private CUEActivity activity;
    /**
     * The list fragment's child fragment manager hosts the demo flow that flow() reads.
     */
    private CUEDemoListFragment demos;
    private AudioManager audio;

    @Before
    public void openDemoList() throws Exception {
        // Runs before the activity starts, so the camera info and the media player create listener
        // are in place when the activity builds its players.
        LightShowTest.deviceCameraAndMedia();
        activity = CueTestSupport.start(ALL_PERMISSIONS).get();
        selectNavigation(activity, R.id.nav_demo);
        demos = (CUEDemoListFragment) screen(activity);
        audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        // Music volume starts at 3, so the test can see the trigger raise it to the maximum and
        // then put it back to 3.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Returns the fragment in the demo flow container, or null when the list's child manager holds
     * none there.
     */
    private Fragment flow() {
        return demos.getChildFragmentManager().findFragmentById(R.id.cue_demo_flow);
    }

    /** Opens the first demo and runs its loading page until it is ready. */
    private void loadLightShowDemo() throws InterruptedException {
        RecyclerView list = activity.findViewById(R.id.cue_demo_list);
        // Clicking row 0 opens the light-show demo; the 50 ms play lets the click's posted work
        // run before the title is read.
        list.getChildAt(0).performClick();
        play(50);
        assertEquals(activity.getString(R.string.cue_demo_loading), text(R.id.cue_demo_title));
        // Submit becomes enabled only when loading finishes; 8 s of looper time bounds the wait.
        playUntil(() -> activity.findViewById(R.id.cue_demo_submit).isEnabled(), 8000);
        assertEquals(activity.getString(R.string.cue_demo_ready), text(R.id.cue_demo_title));
    }

    @Test
    public void demoFlowPlaysTheTriggerAndTheHeardToneOpensTheDemo() throws Exception {
        RecyclerView list = activity.findViewById(R.id.cue_demo_list);
        // Three demos are listed, and row 0 is the light-show one, described as for one player.
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals(activity.getString(R.string.cue_demo_lightshow_title),
                ((TextView) list.getChildAt(0).findViewById(R.id.cue_demo_item_title)).getText().toString());
        assertEquals(activity.getString(R.string.cue_demo_one_player),
                ((TextView) list.getChildAt(0).findViewById(R.id.cue_demo_item_description)).getText().toString());

        loadLightShowDemo();
        // The light-show demo's media are cached from the stub.
        assertTrue(new File(FlashEffects.getFilePath(activity, "http://localhost/cue/media/cheer.wav")).exists());

        // The first submit moves from the ready page to the airplane-mode page, which selects the
        // second step indicator (index 1).
        activity.findViewById(R.id.cue_demo_submit).performClick();
        play(50);
        assertEquals(activity.getString(R.string.cue_demo_airplane_mode), text(R.id.cue_demo_title));
        assertTrue(((ViewGroup) activity.findViewById(R.id.cue_demo_indicators)).getChildAt(1).isSelected());
        activity.findViewById(R.id.cue_demo_submit).performClick();
        // The second submit plays the trigger, so the player the create listener recorded last is
        // the trigger's.
        ShadowMediaPlayer trigger = LightShowTest.players.get(LightShowTest.players.size() - 1);
        // The data source must be the raw trigger resource, addressed through an android.resource
        // URI under that package name.
        assertEquals(DataSource.toDataSource(activity,
                Uri.parse("android.resource://com.bridania.bet/" + R.raw.demo_ls_trigger_01)), trigger.getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, trigger.getState());
        // While the trigger plays, music sits at the stream maximum; within 2 s it returns to the
        // 3 set in openDemoList.
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        playUntil(() -> audio.getStreamVolume(AudioManager.STREAM_MUSIC) == 3, 2000);

        // Sending 9.1.1 through the engine counts as hearing the demo tone, and it puts a running
        // BaseLightShowFragment into the flow.
        hear("9.1.1");
        assertTrue(flow() instanceof BaseLightShowFragment);
        assertTrue(((BaseLightShowFragment) flow()).isRunning());

        // The first Back only empties the list's child fragments and leaves the activity open; the
        // second Back finishes it.
        activity.onBackPressed();
        play(50);
        assertTrue(demos.getChildFragmentManager().getFragments().isEmpty());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aTriggerThatCannotPlayShowsTheSnackbar() throws Exception {
        loadLightShowDemo();
        // This first submit reaches the airplane-mode page before the media info provider is
        // replaced, so only the trigger's player is affected.
        activity.findViewById(R.id.cue_demo_submit).performClick();
        play(50);
        // From here every source reports no media info, so the trigger's player cannot prepare;
        // the snackbar shows the failure text and submit stays enabled for another try.
        ShadowMediaPlayer.setMediaInfoProvider(source -> null);
        activity.findViewById(R.id.cue_demo_submit).performClick();
        play(50);
        TextView message = activity.findViewById(com.google.android.material.R.id.snackbar_text);
        assertEquals(activity.getString(R.string.demo_failed_dialog_body), message.getText().toString());
        assertTrue(activity.findViewById(R.id.cue_demo_submit).isEnabled());
    }
}
