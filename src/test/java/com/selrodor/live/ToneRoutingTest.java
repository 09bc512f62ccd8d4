/*
 * Checks that symbols passed to CUEEngine reach the screen for their service. hear, which the
 * other test classes share, sends a symbol through the engine's transmitMessage and runs 50 ms of
 * the main looper so the routing completes. The tests walk symbols out from the live screen and
 * back. They also send a tone after the CUE fragment has been removed, and send the demo symbols,
 * which open screens inside the demo list's flow.
 */
package com.selrodor.live;

import static com.bridania.bet.Waits.play;
import static com.selrodor.live.CueTestSupport.ALL_PERMISSIONS;
import static com.selrodor.live.CueTestSupport.screen;
import static com.selrodor.live.CueTestSupport.selectNavigation;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import androidx.fragment.app.Fragment;

import com.selrodor.engine.CUEEngine;
import com.selrodor.live.fragments.CUEDemoListFragment;
import com.selrodor.live.fragments.CUELightShowFragment;
import com.selrodor.live.fragments.CUESelfieCamFragment;
import com.selrodor.live.fragments.CUETriviaInstructionsFragment;
import com.selrodor.live.fragments.CUEUpnFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A symbol sent through the engine reaches the screen for its service. */
@RunWith(RobolectricTestRunner.class)
public class ToneRoutingTest {

    /** What this device sends, it hears: the engine stand-in's transmitMessage. */
    static void hear(String symbol) throws InterruptedException {
        CUEEngine.getInstance().transmitMessage(symbol);
        // The 50 ms lets posted routing and fragment transactions run before callers inspect the
        // screen.
        play(50);
    }

    /**
     * Reads the shown screen, then pops the CUE fragment's child back stack, so the next symbol
     * starts from the live screen again.
     */
    private static Fragment fragmentAfter(CUEActivity activity, String symbol) throws Exception {
        hear(symbol);
        Fragment shown = screen(activity);
        activity.getSupportFragmentManager().findFragmentById(R.id.cue_fragment)
                .getChildFragmentManager().popBackStackImmediate();
        return shown;
    }

    @Test
    public void symbolsOpenTheirServicesScreens() throws Exception {
        CUEActivity activity = CueTestSupport.start(ALL_PERMISSIONS).get();
        // The live screen is the light show, and the later assertSame checks expect this same
        // instance back.
        Fragment live = screen(activity);
        assertTrue(live instanceof CUELightShowFragment);

        assertTrue(fragmentAfter(activity, "2.1.1") instanceof CUEUpnFragment);
        assertSame(live, screen(activity));
        assertTrue(fragmentAfter(activity, "3.1.1") instanceof CUESelfieCamFragment);
        assertTrue(fragmentAfter(activity, "4.1.1") instanceof CUETriviaInstructionsFragment);
        assertSame(live, screen(activity));

        // Neither 7.7.7 nor 9.1.1 changes the live screen or starts its show; the show starts only
        // with 1.1.1 below.
        hear("7.7.7");
        hear("9.1.1");
        assertSame(live, screen(activity));
        assertTrue(((CUELightShowFragment) live).isRunning() == false);

        hear("1.1.1");
        assertTrue(((CUELightShowFragment) live).isRunning());
        assertSame(live, screen(activity));
    }

    /** A tone that arrives after the CUE screen has left the activity is dropped. */
    @Test
    public void aToneForARemovedCueScreenIsDropped() throws Exception {
        CUEActivity activity = CueTestSupport.start(ALL_PERMISSIONS).get();
        Fragment cue = activity.getSupportFragmentManager().findFragmentById(R.id.cue_fragment);
        // commitNow removes the fragment at once, so it is already gone when the tone arrives.
        activity.getSupportFragmentManager().beginTransaction().remove(cue).commitNow();
        hear("2.1.1");
        // The removed fragment must not be added back by the tone.
        assertFalse(cue.isAdded());
    }

    /** Each demo symbol opens its demo's screen in the list's flow; the list stays on screen. */
    @Test
    public void demoSymbolReachesAnOpenDemoList() throws Exception {
        CUEActivity activity = CueTestSupport.start(ALL_PERMISSIONS).get();
        selectNavigation(activity, R.id.nav_demo);
        CUEDemoListFragment demoList = (CUEDemoListFragment) screen(activity);
        hear("9.1.1");
        assertSame(demoList, screen(activity));
        Fragment flow = demoList.getChildFragmentManager().findFragmentById(R.id.cue_demo_flow);
        // Comparing the simple name means that only the exact BaseLightShowFragment class passes,
        // and a subclass would fail.
        assertEquals("BaseLightShowFragment", flow.getClass().getSimpleName());
        // A running demo takes no other tone; Back ends it.
        activity.onBackPressed();
        // Back cleared the flow, so 9.2.1 opens the selfie cam there, and 9.3.1 opens the trivia
        // instructions after the next Back.
        hear("9.2.1");
        assertTrue(demoList.getChildFragmentManager().findFragmentById(R.id.cue_demo_flow) instanceof CUESelfieCamFragment);
        activity.onBackPressed();
        hear("9.3.1");
        assertTrue(demoList.getChildFragmentManager().findFragmentById(R.id.cue_demo_flow)
                instanceof CUETriviaInstructionsFragment);
        assertSame(demoList, screen(activity));
    }
}
