/*
 * Checks that opening the fest menu from the launcher and tapping its light-show button starts
 * CUEActivity.
 */
package com.bridania.bet;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import com.selrodor.live.CUEActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** The fest menu's light-show button opens the CUE screen. */
@RunWith(RobolectricTestRunner.class)
public class FestMenuFragmentTest {

    @Test
    public void lightShowButtonOpensCueActivity() {
        LauncherActivity launcher = Robolectric.setupActivity(LauncherActivity.class);
        launcher.findViewById(R.id.launcher_fest_menu).performClick();
        // Lets anything the menu click posted run before the light-show button is looked up.
        ShadowLooper.idleMainLooper();
        launcher.findViewById(R.id.lightshow_button).performClick();
        assertEquals(CUEActivity.class.getName(),
                shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
    }
}
