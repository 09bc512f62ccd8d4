/*
 * Drives ScavengerHuntActivity through the preferences it reads and the scan results it receives.
 * Each test sets whether the user has started exploring before setup, then taps views, feeds scan
 * results back through receiveResult and checks the flipper's shown child, the header text and the
 * verified flags in the active preferences.
 */
package com.bridania.bet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.bridania.master.model.POI;
import com.bridania.master.preferences.PoiExplorePreferences;
import com.bridania.master.preferences.PreferencesFactory;
import com.bridania.master.settings.SettingsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ScavengerHuntActivityTest {

    /**
     * The POI id the Art Tent row accepts from a scan.
     */
    private static final long ART_TENT = 1003;

    private ScavengerHuntActivity activity;

    private PoiExplorePreferences prefs() {
        return PreferencesFactory.getActivePoiExplorePreferences();
    }

    private ScavengerHuntActivity start(boolean started) {
        // Set before setup, since the activity reads it as it starts and decides then whether to
        // show the start dialog.
        prefs().setUserHasStartedExploring(started);
        activity = Robolectric.setupActivity(ScavengerHuntActivity.class);
        return activity;
    }

    private ListAdapter list() {
        return ((ListView) activity.findViewById(R.id.poi_explore_list_view)).getAdapter();
    }

    private int shownView() {
        return ((ViewFlipper) activity.findViewById(R.id.poi_explore_view_flipper)).getDisplayedChild();
    }

    private String header() {
        return ((TextView) activity.findViewById(R.id.chart_course_header_text)).getText().toString();
    }

    /** Taps the scan button of the Art Tent row and answers the scan with the given result. */
    private void scanArtTent(int resultCode, String contents) {
        // Position 1 is the first POI, Art Tent; position 0 holds a non-POI row, as the list test
        // shows with five rows for four names.
        View row = list().getView(1, null, (ViewGroup) activity.findViewById(R.id.poi_explore_list_view));
        row.findViewById(R.id.poi_explore_item_scan_btn).performClick();
        // The scan is started for a result; its intent is needed to route the answer back.
        Intent scan = shadowOf(activity).getNextStartedActivityForResult().intent;
        // With no contents no data intent is sent at all, as a cancelled scanner would return.
        Intent result = contents == null ? null : new Intent().putExtra("SCAN_RESULT", contents);
        shadowOf(activity).receiveResult(scan, resultCode, result);
    }

    @Test
    public void firstVisitShowsStartDialogAndContinueRecordsIt() {
        start(false);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.poi_explore_start_dialog_continue_btn).performClick();
        // Continue both dismisses the dialog and records that exploring has started.
        assertFalse(dialog.isShowing());
        assertTrue(prefs().getUserHasStartedExploring());
    }

    @Test
    public void listShowsListedSubtypesSortedWithProgressHeader() {
        start(true);
        // Names are in case-insensitive order: lowercase bridge Lounge falls between Art Tent and
        // Food Court.
        assertEquals(5, list().getCount());
        String[] expected = {"Art Tent", "bridge Lounge", "Food Court", "The Main Stage"};
        for (int i = 0; i < expected.length; i++) {
            assertEquals(expected[i], ((POI) list().getItem(i + 1)).getName());
        }
        assertEquals(activity.getString(R.string.chart_course_header_in_progress), header());
        assertEquals(ScavengerHuntActivity.EXPLORE_LIST_VIEW, shownView());
    }

    @Test
    public void matchingScanVerifiesPoiAndShowsSuccess() {
        start(true);
        scanArtTent(Activity.RESULT_OK, String.valueOf(ART_TENT));
        // A scan whose contents equal the row's id marks that id verified and shows the success
        // page.
        assertTrue(prefs().getIsPOIVerified(ART_TENT));
        assertEquals(ScavengerHuntActivity.EXPLORE_SCAN_SUCCESS, shownView());
        View row = list().getView(1, null, (ViewGroup) activity.findViewById(R.id.poi_explore_list_view));
        assertEquals(activity.getString(R.string.poi_explore_verified),
                ((TextView) row.findViewById(R.id.poi_explore_item_status)).getText().toString());

        // After a success, posting opens a chooser whose send text names the POI and returns the
        // flipper to the list.
        activity.onClickPost(null);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("I just unlocked Art Tent in the festival scavenger hunt!",
                ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
        assertEquals(ScavengerHuntActivity.EXPLORE_LIST_VIEW, shownView());
    }

    @Test
    public void mismatchedScanShowsFailedDialog() {
        start(true);
        // 1002 is another POI's id; scanned at the Art Tent row it verifies neither.
        scanArtTent(Activity.RESULT_OK, "1002");
        assertFalse(prefs().getIsPOIVerified(ART_TENT));
        assertFalse(prefs().getIsPOIVerified(1002));
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertEquals(activity.getString(R.string.scan_failed_dialog_title),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    @Test
    public void scanWithoutContentsShowsToast() {
        start(true);
        // A cancelled scan with no data only shows a toast and leaves the list shown.
        scanArtTent(Activity.RESULT_CANCELED, null);
        assertEquals("No Result", ShadowToast.getTextOfLatestToast());
        assertEquals(ScavengerHuntActivity.EXPLORE_LIST_VIEW, shownView());
    }

    @Test
    public void completedHuntLeadsToRedeemAndThanks() {
        // With 1001 and 1002 verified beforehand the header still reads in progress, and the Art
        // Tent scan switches it to finished.
        prefs().setIsPOIVerified("1001", true);
        prefs().setIsPOIVerified("1002", true);
        start(true);
        assertEquals(activity.getString(R.string.chart_course_header_in_progress), header());
        scanArtTent(Activity.RESULT_OK, String.valueOf(ART_TENT));
        assertEquals(activity.getString(R.string.chart_course_header_finished), header());

        ((View) activity.findViewById(R.id.chart_course_header_text).getParent()).performClick();
        // Tapping the header's parent opens the all-complete page.
        assertEquals(ScavengerHuntActivity.EXPLORE_ALL_COMPLETE, shownView());

        activity.onClickRedeem(null);
        AlertDialog redeem = ShadowAlertDialog.getLatestAlertDialog();
        // The negative button is the one that spends the coupon.
        redeem.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Lets the handler's posted work settle before the coupon flag and header are checked.
        ShadowLooper.idleMainLooper();
        assertTrue(prefs().getUserHasUsedCoupon());
        assertEquals(activity.getString(R.string.thanks_for_playing), header());
        assertEquals(ScavengerHuntActivity.EXPLORE_LIST_VIEW, shownView());
    }

    @Test
    public void facebookConnectOpensSignIn() {
        start(true);
        // Facebook connect sends the user to SettingsActivity to sign in.
        activity.onClickFacebook(null);
        assertEquals(SettingsActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
