/*
 * Checks that the launcher shows its container and that its scavenger-hunt entry starts
 * ScavengerHuntActivity.
 */
package com.bridania.bet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LauncherActivityTest {

    @Test
    public void startsWithItsParts() {
        LauncherActivity activity = Robolectric.setupActivity(LauncherActivity.class);
        assertNotNull(activity.findViewById(R.id.launcher_container));

        activity.findViewById(R.id.launcher_scavenger_hunt).performClick();
        // Robolectric only records the started intent; no activity is created for it.
        assertEquals(ScavengerHuntActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
