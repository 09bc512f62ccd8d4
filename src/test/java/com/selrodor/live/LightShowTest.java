/*
 * Plays the live light show on the CUE activity's start screen. Each test hears a tone and then
 * advances the main looper 500 ms at a time, checking each flash type in order. Helpers that the
 * other test classes share live here. deviceCameraAndMedia installs a back and a front camera and
 * records every created ShadowMediaPlayer in the static players list. surfaceReady fires the
 * preview surface callback, and camera reaches the fragment's Camera through reflection so flash
 * modes can be read. The tests cover a full show through its closing links and dialog, a flash
 * that switches to another service's screen, and Back cancelling a show midway.
 */
package com.selrodor.live;

import static com.bridania.bet.Waits.waitFor;
import static com.selrodor.live.CueTestSupport.ALL_PERMISSIONS;
import static com.selrodor.live.CueTestSupport.screen;
import static com.bridania.bet.Waits.play;
import static com.selrodor.live.ToneRoutingTest.hear;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Camera;
import android.os.Vibrator;
import android.view.TextureView;
import android.view.View;
import android.view.animation.AlphaAnimation;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.selrodor.live.camera.CameraController;
import com.selrodor.live.fragments.CUELightShowFragment;
import com.selrodor.live.fragments.CUEUpnFragment;
import com.selrodor.live.utils.media.FlashEffects;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/** The live light show plays its flashes at their times. */
@RunWith(RobolectricTestRunner.class)
public class LightShowTest {

    /**
     * Static so other test classes can read it; deviceCameraAndMedia clears it, so in tests that
     * call that method, indexes count only players created in the current test.
     */
    static final List<ShadowMediaPlayer> players = new ArrayList<>();

    private ActivityController<CUEActivity> controller;
    private CUEActivity activity;
    private CUELightShowFragment show;

    /** The device's cameras and media stand in for the host's. */
    static void deviceCameraAndMedia() {
        // Camera ids 0 and 1 are registered as back and front after the earlier info is cleared,
        // since ShadowCamera keeps it through static methods across tests.
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.clearCameraInfo();
        ShadowCamera.addCameraInfo(0, back);
        ShadowCamera.addCameraInfo(1, front);
        players.clear();
        // Every data source reports a 200 ms duration and no preparation delay, so players
        // prepare; DemoTest replaces this provider to make preparation fail.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(200, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
    }

    /** The preview surface becomes available, as the device reports it for the texture view. */
    static void surfaceReady(Fragment fragment) {
        TextureView texture = fragment.getView().findViewById(R.id.cue_texture_view);
        // Calls the listener the fragment set on its texture view with a 1080 by 1920 size; if the
        // fragment has set no listener, this throws a NullPointerException.
        texture.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 1080, 1920);
    }

    static Camera camera(Fragment fragment) throws ReflectiveOperationException {
        // getCameraController is looked up on CameraFragment, so the fragment must extend it;
        // renaming that method or the controller's camera field breaks this helper.
        Method controller = Class.forName("com.selrodor.live.fragments.CameraFragment")
                .getDeclaredMethod("getCameraController");
        controller.setAccessible(true);
        Field camera = CameraController.class.getDeclaredField("camera");
        camera.setAccessible(true);
        return (Camera) camera.get(controller.invoke(fragment));
    }

    /** Waits for the torch to reach the mode, as it switches on the controller's flash thread. */
    private void awaitFlashMode(String mode) throws Exception {
        // Polls up to 100 times, 10 ms apart (about 1 s), because the mode changes on another
        // thread that play does not wait for; the final assert then reports the last mode seen.
        for (int i = 0; i < 100 && !mode.equals(camera(show).getParameters().getFlashMode()); i++) {
            Thread.sleep(10);
        }
        assertEquals(mode, camera(show).getParameters().getFlashMode());
    }

    @Before
    public void startLiveScreen() throws Exception {
        deviceCameraAndMedia();
        controller = CueTestSupport.start(ALL_PERMISSIONS);
        activity = controller.get();
        show = (CUELightShowFragment) screen(activity);
        surfaceReady(show);
    }

    /** Runs the show up to its next flash, 500 ms on in the stub data. */
    static void nextFlash() throws InterruptedException {
        // Flashes sit 500 ms apart, so one call moves from the midpoint of one flash to the
        // midpoint of the next.
        play(500);
    }

    @Test
    public void flashesPlayInTurnAndTheEndReturnsToListening() throws Exception {
        View background = show.getView().findViewById(R.id.light_show_color_background);
        View foreground = show.getView().findViewById(R.id.light_show_image_foreground);
        // Symbol 1.1.1 starts this show.
        hear("1.1.1");
        assertTrue(show.isRunning());
        // The trigger sits 500 ms into the show, so the colour flash at 500 plays at once.
        assertEquals(View.VISIBLE, background.getVisibility());
        // Checks fall half-way between flashes.
        play(250);
        // At 250 ms in, the colour flash's background is opaque red.
        assertEquals(0xFFFF0000, ((ColorDrawable) background.getBackground()).getColor());
        nextFlash();
        // The second flash turns the torch on, and the third turns it off.
        awaitFlashMode("torch");
        nextFlash();
        awaitFlashMode("off");
        nextFlash(); // pulse
        nextFlash(); // blink
        nextFlash(); // strobe
        nextFlash(); // strobe off
        nextFlash();
        // After the strobe flashes, an image flash shows the foreground, and the next one animates
        // it with an alpha fade.
        assertEquals(View.VISIBLE, foreground.getVisibility());
        nextFlash();
        assertTrue(foreground.getAnimation() instanceof AlphaAnimation);
        nextFlash();
        nextFlash();
        nextFlash();
        // The stub's sound, saved beside the app's files, then a bundled one.
        assertTrue(new File(FlashEffects.getFilePath(activity, "http://localhost/cue/media/cheer.wav")).exists());
        // Exactly two players means each of the two sound flashes made its own player and nothing
        // else created one.
        assertEquals(2, players.size());
        nextFlash();
        Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
        // The vibration flash runs the vibrator for 500 ms.
        assertEquals(500, shadowOf(vibrator).getMilliseconds());
        nextFlash();
        nextFlash();
        nextFlash();
        // The extra 200 ms carries past the last flash so the ending runs: the show stops, opens
        // the first link, and shows a dialog whose positive button opens the second link.
        play(200);
        assertFalse(show.isRunning());
        assertEquals("https://www.festival.example/lineup", shadowOf(activity).getNextStartedActivity().getDataString());
        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        play(10);
        assertEquals("https://www.festival.example/encore", shadowOf(activity).getNextStartedActivity().getDataString());
        // The tone that started the show is no longer held under the cue:tone argument once the
        // show has ended.
        assertNull(show.getArguments().getParcelable("cue:tone"));

        // Coming back to the app loads the data again; the ended show does not start again.
        controller.pause().stop();
        controller.start().resume();
        // Allows about 1 s of looper time, and any moment the show is running counts as a restart.
        boolean startedAgain = false;
        for (int i = 0; i < 100 && !startedAgain; i++) {
            play(10);
            startedAgain = show.isRunning();
        }
        assertFalse(startedAgain);
    }

    @Test
    public void aFlashInjectsAnotherServicesTone() throws Exception {
        // The show's first flashes: a colour that only the tertiary colour's probability picks,
        // and a link without its URL, which opens nothing.
        hear("1.2.1");
        // The first flash is a link with no URL, so no activity is started.
        assertNull(shadowOf(activity).getNextStartedActivity());
        play(250);
        View background = show.getView().findViewById(R.id.light_show_color_background);
        assertEquals(0xFF00FFFF, ((ColorDrawable) background.getBackground()).getColor());
        nextFlash();
        // The next flash sends another service's tone, which replaces the screen with the UPN
        // fragment.
        assertTrue(screen(activity) instanceof CUEUpnFragment);
    }

    @Test
    public void backCancelsTheShowAndReleasesMediaAndTorch() throws Exception {
        hear("1.1.1");
        nextFlash();
        awaitFlashMode("torch");
        // With the call above, this makes eleven nextFlash calls. That is the same point in the
        // full show where both sound players exist.
        for (int flash = 2; flash <= 11; flash++) {
            nextFlash();
        }
        // Waits until the second sound's player exists before Back is pressed.
        waitFor(() -> players.size() == 2);
        // Back stops the show, turns the torch off and takes the second player to END, while the
        // light-show fragment stays on screen.
        activity.onBackPressed();
        assertFalse(show.isRunning());
        awaitFlashMode("off");
        assertEquals(ShadowMediaPlayer.State.END, players.get(1).getState());
        assertTrue(screen(activity) == show);
    }
}
