/*
 * Hosts a navigation drawer over one embedded CUEFragment and keeps the screen in portrait.
 * Picking a drawer item only records its id and arms a flag. The screen swap waits until the
 * drawer has finished closing, when onDrawerClosed hands a new child screen to CUEFragment. The
 * menu is first titled from a string-array resource. It is retitled through the same init method
 * whenever the activity-scoped CUEDataViewModel publishes data. A back press closes an open drawer
 * first, then goes to the child fragments, and only then takes the default path.
 */
package com.selrodor.live;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;

import com.selrodor.live.fragments.CUEDemoListFragment;
import com.selrodor.live.fragments.CUEHelpFragment;
import com.selrodor.live.fragments.CUEInfoFragment;
import com.selrodor.live.fragments.CUELightShowFragment;
import com.selrodor.live.model.CUEData;
import com.selrodor.live.utils.LiveDataUtils;
import com.selrodor.live.utils.SupportFragmentUtils;
import com.selrodor.live.view.CueFontHelper;
import com.selrodor.live.viewmodel.CUEDataViewModel;
import com.google.android.material.navigation.NavigationView;

@Keep
public class CUEActivity extends AppCompatActivity
        implements DrawerLayout.DrawerListener, NavigationView.OnNavigationItemSelectedListener {
    private static final String TAG = "CUEMainActivity";

    /**
     * Found again on each initNavigationDrawer call; used by the back, home and item-selection
     * handlers.
     */
    private DrawerLayout mDrawerLayout;

    private CUEFragment mCUEFragment;

    /**
     * Set by a menu pick and cleared once onDrawerClosed acts on it. Closing the drawer without
     * picking an item, by a swipe or back press, therefore leaves the current screen in place.
     */
    private boolean mSwitchLayout = false;
    /**
     * Id of the last picked drawer item, starting on the live screen. It survives menu rebuilds,
     * so the same item stays checked.
     */
    private int mCurrentNavPosition = R.id.nav_live;

    /**
     * Null values are skipped, so the menu keeps its previous titles until real data arrives.
     */
    private final Observer<CUEData> mDataObserver = new Observer<CUEData>() {
        @Override
        public void onChanged(@Nullable CUEData cueData) {
            if (cueData != null) {
                onCueData(cueData);
            }
        }
    };

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cue_activity_main);

        // Builds the menu with the resource titles before any data has arrived.
        initNavigationDrawer(null);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // The controller fragment is declared in the layout, so it exists once setContentView has
        // returned.
        mCUEFragment = (CUEFragment) getSupportFragmentManager()
                .findFragmentById(R.id.cue_fragment);

        // The ViewModel is scoped to this activity, so CUEFragment and CUEController get the same
        // instance through ViewModelProviders.of on the activity.
        LiveDataUtils.reObserve(
                ViewModelProviders.of(this).get(CUEDataViewModel.class).getCueData(),
                this,
                mDataObserver
        );
    }

    private void initNavigationDrawer(@Nullable CUEData cueData) {
        mDrawerLayout = findViewById(R.id.cue_drawer_layout);
        // This method runs again on every data update. Removing before adding keeps a single
        // registration, so onDrawerClosed is not called once per rebuild.
        mDrawerLayout.removeDrawerListener(this);
        mDrawerLayout.addDrawerListener(this);
        NavigationView navigationView = findViewById(R.id.cue_navigation_view);
        navigationView.setNavigationItemSelectedListener(this);
        // Null turns off tinting, so the menu icons keep their own colors.
        navigationView.setItemIconTintList(null);
        // Checks the current item without arming mSwitchLayout, so a rebuild caused by new data
        // leaves the shown screen as it is.
        navigationView.setCheckedItem(mCurrentNavPosition);

        Menu menu = navigationView.getMenu();

        String[] defMenuTexts = getResources().getStringArray(R.array.cue_menu);
        // Titles are matched to menu items by position, so both arrays need at least as many
        // entries as the menu. A null entry in the data falls back to the resource title at the
        // same index. For example, data ["Live", null, …] gives item 1 its resource title.
        String[] menuTexts = cueData != null ? cueData.getMenuTexts() : defMenuTexts;
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            String newTitle = menuTexts[i];
            if (newTitle != null) {
                item.setTitle(newTitle);
            } else {
                item.setTitle(defMenuTexts[i]);
            }

            // Applied after setTitle, on every rebuild, so it always acts on the title just set.
            CueFontHelper.applyMenuItemTypeface(this, item, 6);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The home/up button opens the drawer from the start side.
            case android.R.id.home: {
                mDrawerLayout.openDrawer(GravityCompat.START);
                return true;
            }
            default: {
                return super.onOptionsItemSelected(item);
            }
        }
    }

    @Override
    public void onBackPressed() {
        if (mDrawerLayout.isDrawerOpen(Gravity.START)) {
            mDrawerLayout.closeDrawer(Gravity.START);
        } else if (!SupportFragmentUtils.handleBackPress(getSupportFragmentManager())) {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem menuItem) {
        menuItem.setChecked(true);
        mCurrentNavPosition = menuItem.getItemId();
        // Only arms the swap; the fragment change happens later in onDrawerClosed. Returning true
        // shows the item as selected.
        mSwitchLayout = true;
        mDrawerLayout.closeDrawer(Gravity.START);
        return true;
    }

    @Override
    public void onDrawerSlide(@NonNull View drawerView, float slideOffset) {
    }

    @Override
    public void onDrawerOpened(@NonNull View drawerView) {
    }

    @Override
    public void onDrawerClosed(@NonNull View drawerView) {
        if (!mSwitchLayout) return;

        // Each known id gets a new fragment instance. An id outside these four changes nothing but
        // still clears the flag.
        if (mCurrentNavPosition == R.id.nav_live) {
            mCUEFragment.switchFragment(CUELightShowFragment.newInstance());
        } else if (mCurrentNavPosition == R.id.nav_demo) {
            mCUEFragment.switchFragment(CUEDemoListFragment.newInstance());
        } else if (mCurrentNavPosition == R.id.nav_help) {
            mCUEFragment.switchFragment(CUEHelpFragment.newInstance());
        } else if (mCurrentNavPosition == R.id.nav_info) {
            mCUEFragment.switchFragment(CUEInfoFragment.newInstance());
        }
        mSwitchLayout = false;
    }

    @Override
    public void onDrawerStateChanged(int newState) {
    }

    /**
     * New data only retitles the menu. mSwitchLayout is left untouched, so the shown screen does
     * not change.
     */
    private void onCueData(@NonNull CUEData cueData) {
        initNavigationDrawer(cueData);
    }
}
