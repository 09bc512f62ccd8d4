/*
 * Drives CUEActivity under Robolectric through CueTestSupport, which starts it against the local
 * server, waits for its data and returns a controller. The tests then check drawer navigation, the
 * saved data file, the permission onboarding pager and the Help and Info screens. The current
 * screen is read with screen(), the child of CUEFragment tagged "cue-main". After each navigation
 * or click the tests call play before asserting, so the work the action queued has run.
 */
package com.selrodor.live;

import static com.bridania.bet.Waits.play;
import static com.selrodor.live.CueTestSupport.ALL_PERMISSIONS;
import static com.selrodor.live.CueTestSupport.screen;
import static com.selrodor.live.CueTestSupport.selectNavigation;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.Menu;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.navigation.NavigationView;
import com.selrodor.engine.CUEEngine;
import com.selrodor.live.fragments.CUEDemoListFragment;
import com.selrodor.live.fragments.CUEHelpFragment;
import com.selrodor.live.fragments.CUEInfoFragment;
import com.selrodor.live.fragments.CUELightShowFragment;
import com.selrodor.live.fragments.CUEOnboardingFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

@RunWith(RobolectricTestRunner.class)
public class CUEActivityTest {

    /**
     * Collects each item's title in menu order, so the assertion fixes both the drawer's text and
     * its order.
     */
    private static String[] titles(Menu menu) {
        String[] titles = new String[menu.size()];
        for (int i = 0; i < menu.size(); i++) {
            titles[i] = menu.getItem(i).getTitle().toString();
        }
        return titles;
    }

    /** The drawer swaps CUEFragment's screen once it closes; titles come from the data, else the resources. */
    @Test
    public void drawerSwapsScreensWithTitlesFromData() throws Exception {
        // With every permission granted up front, the first screen is the Live show rather than
        // onboarding, as the checks below show.
        CUEActivity activity = CueTestSupport.start(ALL_PERMISSIONS).get();
        Menu menu = ((NavigationView) activity.findViewById(R.id.cue_navigation_view)).getMenu();
        assertArrayEquals(new String[]{"Live Show", "Try a Demo", "Help", "About"}, titles(menu));
        assertTrue(screen(activity) instanceof CUELightShowFragment);

        // The screen is checked only after selectNavigation returns, because the swap happens when
        // the drawer closes; ending on nav_live shows that returning to Live works after visiting
        // the other three.
        selectNavigation(activity, R.id.nav_help);
        assertTrue(screen(activity) instanceof CUEHelpFragment);
        selectNavigation(activity, R.id.nav_info);
        assertTrue(screen(activity) instanceof CUEInfoFragment);
        selectNavigation(activity, R.id.nav_demo);
        assertTrue(screen(activity) instanceof CUEDemoListFragment);
        selectNavigation(activity, R.id.nav_live);
        assertTrue(screen(activity) instanceof CUELightShowFragment);
    }

    /** The data is downloaded from the stub, saved to its file and published. */
    @Test
    public void downloadsSavesAndPublishesData() throws Exception {
        CUEActivity activity = CueTestSupport.start(ALL_PERMISSIONS).get();
        // The saved copy sits in the activity's files directory under the name held in
        // cue_data_json_file.
        String saved = new String(Files.readAllBytes(Paths.get(activity.getFilesDir().getPath(),
                activity.getString(R.string.cue_data_json_file))), StandardCharsets.UTF_8);
        // Reads the served file from the working directory at the path the server answers for the
        // demo key.
        String served = new String(Files.readAllBytes(
                Paths.get("stubs/data/cue/apps/YOUR_DEMO_API_KEY/data.json")), StandardCharsets.UTF_8);
        // Whitespace is stripped from both sides, so the saved copy may be formatted differently
        // but must otherwise match the served JSON.
        assertEquals(served.replaceAll("\\s", ""), saved.replaceAll("\\s", ""));
        assertEquals("Fest Live at Bridania", CueTestSupport.data(activity).getTitle());
        // Checks the parsed data as well as the file: the title and the three entries of getUpns
        // come from the served data.
        assertEquals(3, CueTestSupport.data(activity).getServices().getUpns().size());
    }

    /** Onboarding asks for each permission group in turn; the last grant starts listening. */
    @Test
    public void onboardingAsksEachGroupThenListens() throws Exception {
        // Started with no permissions granted, so onboarding is shown instead of Live and the
        // engine is not yet listening.
        CUEActivity activity = CueTestSupport.start().get();
        CUEOnboardingFragment onboarding = (CUEOnboardingFragment) screen(activity);
        ViewPager pager = activity.findViewById(R.id.cue_onboarding_pager);
        // The pager holds the invitation page plus one page for each of the two permission groups;
        // group 0 is on pager page 1.
        assertEquals(3, pager.getAdapter().getCount());
        assertFalse(CUEEngine.getInstance().isListening());

        // The invitation's submit moves the pager from page 0 to page 1.
        activity.findViewById(R.id.cue_onboarding_invitation_submit).performClick();
        play(50);
        assertEquals(1, pager.getCurrentItem());
        // Granting group 0 advances to page 2; granting group 1, the last group, ends onboarding.
        grantOnPage(activity, onboarding, 0);
        assertEquals(2, pager.getCurrentItem());
        grantOnPage(activity, onboarding, 1);

        // After the last grant the engine is ready and listening, and the Live screen has replaced
        // onboarding.
        assertTrue(CUEEngine.getInstance().isReady());
        assertTrue(CUEEngine.getInstance().isListening());
        assertTrue(screen(activity) instanceof CUELightShowFragment);
    }

    /** Taps the submit button of the group's page, and grants what it asks for. */
    private static void grantOnPage(CUEActivity activity, CUEOnboardingFragment onboarding, int group)
            throws ReflectiveOperationException, InterruptedException {
        // The group's page is found by its "arg:position" argument (read as -1 when absent), so
        // only that page's submit is clicked; pages without arguments are skipped.
        for (Fragment page : onboarding.getChildFragmentManager().getFragments()) {
            if (page.getArguments() != null && page.getArguments().getInt("arg:position", -1) == group) {
                page.getView().findViewById(R.id.cue_onboarding_submit).performClick();
            }
        }
        // The click makes the activity request permissions; the shadow keeps the last request, so
        // its code and permission list can be answered.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Grants at the application level first, so later permission checks pass, then delivers
        // the result.
        shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
        // A new int array is all zeros, and 0 is PackageManager.PERMISSION_GRANTED, so every
        // requested permission reads as granted.
        int[] results = new int[request.requestedPermissions.length];
        // As the system does when it delivers the result: the activity may ask again.
        Field pending = android.app.Activity.class.getDeclaredField("mHasCurrentPermissionsRequest");
        pending.setAccessible(true);
        pending.setBoolean(activity, false);
        // Delivering the result is what lets onboarding move on to its next page or, after the
        // last group, to Live.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        play(50);
    }

    /** Help lists the data's FAQ, a row tap expands it, the more button mails the data's address. */
    @Test
    public void helpListsFaqsExpandsAndMailsSupport() throws Exception {
        CUEActivity activity = CueTestSupport.start(ALL_PERMISSIONS).get();
        selectNavigation(activity, R.id.nav_help);
        RecyclerView list = activity.findViewById(R.id.cue_help_list);
        // Two rows, one for each FAQ entry in the served data.
        assertEquals(2, list.getAdapter().getItemCount());
        // The row is created and bound by hand, outside any layout pass, so its views can be read
        // and clicked directly.
        RecyclerView.ViewHolder row = list.getAdapter().createViewHolder(list, 0);
        list.getAdapter().bindViewHolder(row, 0);
        TextView title = row.itemView.findViewById(R.id.cue_li_help_title);
        TextView body = row.itemView.findViewById(R.id.cue_li_help_body);
        assertEquals("How does Fest Live work?", title.getText().toString());
        // A collapsed row shows its body on a single line; clicking the row switches it to
        // multi-line.
        assertTrue(body.isSingleLine());
        row.itemView.performClick();
        assertFalse(body.isSingleLine());
        // A plain '%' in a received FAQ is shown as it is.
        list.getAdapter().bindViewHolder(row, 1);
        assertTrue(body.getText().toString().contains("100% of the listening stays on your phone."));

        activity.findViewById(R.id.cue_help_more_button).performClick();
        // The started intent carries the mail intent in EXTRA_INTENT, so the address is read from
        // the inner intent.
        Intent mail = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertArrayEquals(new String[]{"live@festival.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
    }

    /** Info shows the data's texts, the resource default where the data has none, and its buttons. */
    @Test
    public void infoShowsDataTextsWithDefaults() throws Exception {
        CUEActivity activity = CueTestSupport.start(ALL_PERMISSIONS).get();
        selectNavigation(activity, R.id.nav_info);
        assertEquals("Fest Live at Bridania", text(activity, R.id.cueinfo_titleTV));
        // The title and the left footer title come from the data; the fomo button's text falls
        // back to kFOMOBUTTON_INITIAL_VALUE because the data has none.
        assertEquals("Hear", text(activity, R.id.cueinfo_footerTitleLeftTV));
        assertEquals(activity.getString(R.string.kFOMOBUTTON_INITIAL_VALUE), text(activity, R.id.cueinfo_fomoButton));
        assertEquals("Light shows use your flashlight and speaker.", text(activity, R.id.cueinfo_disclaimerTV));

        // The fomo button opens the data's reminder link as the started intent's data; the email
        // button wraps its mail intent the same way Help's more button does.
        activity.findViewById(R.id.cueinfo_fomoButton).performClick();
        assertEquals("https://www.festival.example/reminder",
                shadowOf(activity).getNextStartedActivity().getDataString());
        activity.findViewById(R.id.cueinfo_emailButton).performClick();
        Intent mail = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertArrayEquals(new String[]{"live@festival.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
    }

    /**
     * Reads a TextView's text by id as a String, so it can be compared with assertEquals.
     */
    private static String text(CUEActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
