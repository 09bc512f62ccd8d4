package com.bridania.bet;

import static org.junit.Assert.assertNotNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LauncherActivityTest {

    @Test
    public void startsWithItsParts() {
        LauncherActivity activity = Robolectric.setupActivity(LauncherActivity.class);
        assertNotNull(activity.findViewById(R.id.launcher_buttons));
        assertNotNull(activity.findViewById(R.id.launcher_container));
    }
}
