package com.selrodor.live;

import static com.bridania.bet.Waits.play;
import static com.bridania.bet.Waits.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.lifecycle.ViewModelProviders;

import com.bridania.bet.LocalServers;
import com.google.android.material.navigation.NavigationView;
import com.selrodor.engine.CUEEngine;
import com.selrodor.live.model.CUEData;
import com.selrodor.live.viewmodel.CUEDataViewModel;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;

import java.lang.reflect.Field;

/**
 * Starts CUEActivity against the stub server, and drives its drawer as a user would.
 */
public final class CueTestSupport {

    public static final String[] ALL_PERMISSIONS = {Manifest.permission.RECORD_AUDIO,
            Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    private CueTestSupport() {
    }

    /**
     * Clears what a process keeps from an earlier test in the same sandbox: the view model
     * factory's application and the engine's recorder. Frames then run only as the tests move
     * the clock, since the screens' timers follow it.
     */
    public static void newProcess() throws Exception {
        ShadowChoreographer.setPaused(true);
        Field factory = ViewModelProvider.AndroidViewModelFactory.class.getDeclaredField("sInstance");
        factory.setAccessible(true);
        factory.set(null, null);
        CUEEngine.getInstance().release();
    }

    /** Starts CUEActivity with the given permissions granted, and waits for the stub's data. */
    public static ActivityController<CUEActivity> start(String... granted) throws Exception {
        newProcess();
        LocalServers.start();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(granted);
        ActivityController<CUEActivity> controller = Robolectric.buildActivity(CUEActivity.class).setup();
        waitFor(() -> data(controller.get()) != null);
        play(50);
        return controller;
    }

    public static CUEData data(CUEActivity activity) {
        return ViewModelProviders.of(activity).get(CUEDataViewModel.class).getCueData().getValue();
    }

    /** The screen CUEFragment shows. */
    public static Fragment screen(CUEActivity activity) {
        Fragment cue = activity.getSupportFragmentManager().findFragmentById(R.id.cue_fragment);
        return cue.getChildFragmentManager().findFragmentByTag("cue-main");
    }

    /** Opens the drawer, picks the item and closes the drawer, without animations. */
    public static void selectNavigation(CUEActivity activity, int itemId) throws InterruptedException {
        DrawerLayout drawer = activity.findViewById(R.id.cue_drawer_layout);
        NavigationView navigation = activity.findViewById(R.id.cue_navigation_view);
        drawer.openDrawer(GravityCompat.START, false);
        navigation.getMenu().performIdentifierAction(itemId, 0);
        drawer.closeDrawer(GravityCompat.START, false);
        play(50);
    }
}
