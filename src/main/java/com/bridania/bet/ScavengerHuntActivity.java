/*
 * Runs a scavenger hunt over points of interest. It loads the POIs for the subtype ids in a
 * resource array, sorts them by name, lists them, and lets the user scan a barcode at a chosen
 * POI. A click on a list item stores that POI's id and starts a zxing scan, and onActivityResult
 * compares the scanned number with the stored id. On a match it marks the POI verified in
 * preferences, reloads the list and flips to a success screen. The start flag, verified POIs and
 * coupon use live in preference objects that the header text and the completion check read, and
 * goToView switches ViewFlipper children and logs a screen view.
 */
package com.bridania.bet;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.bridania.master.analytics.AnalyticsManagerVersion4;
import com.bridania.master.base.BaseActivity;
import com.bridania.master.database.DatabaseFactory;
import com.bridania.master.model.ModelQueries;
import com.bridania.master.model.POI;
import com.bridania.master.modelcore.dataset.DataSet;
import com.bridania.master.preferences.PoiExplorePreferences;
import com.bridania.master.preferences.PreferencesFactory;
import com.bridania.master.preferences.SocialPreferences;
import com.bridania.master.retail.poi.POIAdapter;
import com.bridania.master.settings.SettingsActivity;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class ScavengerHuntActivity extends BaseActivity {

    /**
     * Read from the active app preferences once, when the class is loaded, so a later change to
     * that preference does not affect this value until the process restarts.
     */
    public static final int EXPLORE_ITEMS_NEEDED_TO_COMPLETE = PreferencesFactory.getActiveAppPreferences().getScavengerHuntScansToWin();
    public static final int NO_VIEW = -1;
    /**
     * These three values are used directly as ViewFlipper child indices, so the order of children
     * in the layout must match them.
     */
    public static final int EXPLORE_LIST_VIEW = 0;
    public static final int EXPLORE_SCAN_SUCCESS = 1;
    public static final int EXPLORE_ALL_COMPLETE = 2;

    private TextView scanSuccessText;
    private ListView exploreListView;
    private POIAdapter adapter;
    private ExploreData exploreData;
    private ArrayList<String> categoryNames;
    private int[] subtypeIds;
    private ViewFlipper viewFlipper;
    private int currentView = NO_VIEW;
    private int previousView = NO_VIEW;
    /**
     * Set by onClickExploreScan and read later by the scan result check, the success screen label
     * and the share text; it stays 0 until an item is clicked.
     */
    private long selectedPoiId;
    private Dialog startDialog = null;
    private TextView headerText;
    PoiExplorePreferences poiExplorePrefs = PreferencesFactory.getActivePoiExplorePreferences();
    private SocialPreferences socialPrefs = PreferencesFactory.getActiveSocialPreferences();

    public static Intent createIntent(final Context context) {
        return new Intent(context, ScavengerHuntActivity.class);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.poi_explore_activity);
        setTitle(getString(R.string.scavenger_hunt_title));

        // The POIs shown are the union of these subtypes, so the array must be read before load()
        // calls loadExploreData.
        this.subtypeIds = getResources().getIntArray(R.array.scavenger_hunt_subtypes);

        exploreListView = this.findViewById(R.id.poi_explore_list_view);
        viewFlipper = this.findViewById(R.id.poi_explore_view_flipper);
        scanSuccessText = this.findViewById(R.id.scan_success_unlocked_item);

        ViewGroup header = (ViewGroup) LayoutInflater.from(this).inflate(R.layout.chart_course_header, null);
        headerText = header.findViewById(R.id.chart_course_header_text);
        // Passing false makes the header row unselectable; taps on it reach onClickHeader through
        // its own click binding rather than through list item selection.
        exploreListView.addHeaderView(header, null, false);

        this.categoryNames = new ArrayList<>();
        // Must run before updateHeaderText, because isExploreComplete iterates exploreData.pois,
        // which stays null until this load.
        load(false);

        if (!poiExplorePrefs.getUserHasStartedExploring()) {
            goToView(EXPLORE_LIST_VIEW);

            View view = LayoutInflater.from(this).inflate(R.layout.poi_explore_start_dialog, null);

            Button continueButton = view.findViewById(R.id.poi_explore_start_dialog_continue_btn);
            continueButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(final View v) {
                    poiExplorePrefs.setUserHasStartedExploring(true);
                    dismissStartDialog();
                    goToView(EXPLORE_LIST_VIEW);
                }
            });

            AnalyticsManagerVersion4.trackScreenView(this, getString(R.string.analytics_screen_scavenger_hunt_landing));

            // Clears any dialog still held before a new one is created, so an earlier instance is
            // not left showing.
            dismissStartDialog();

            startDialog = new Dialog(this, R.style.Theme_Dialog_Backgroundless);
            startDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            startDialog.setContentView(view);
            // Not cancelable, so only the continue button, which sets the started flag, closes it.
            startDialog.setCancelable(false);
            startDialog.show();

        } else if (socialPrefs.isFacebookLoggedIn() || poiExplorePrefs.getUserHasStartedExploring()) {
            // Reached only when the started flag is already true, so the list view is always shown
            // in this branch.
            goToView(EXPLORE_LIST_VIEW);
        }

        updateHeaderText();
    }


    private void updateHeaderText() {

        // The branches are checked in order. If the hunt is complete and the coupon is unused, the
        // finished text shows. Once the coupon is used, the thanks text wins whether or not the
        // hunt is complete. Otherwise the in-progress text shows.
        if (isExploreComplete() && !poiExplorePrefs.getUserHasUsedCoupon()) {
            // Game is complete.
            headerText.setText(R.string.chart_course_header_finished);
        } else if (poiExplorePrefs.getUserHasUsedCoupon()) {
            //Game is complete and user has given up his/her prize!
            headerText.setText(R.string.thanks_for_playing);
        } else {
            // User is still playing game.
            headerText.setText(getString(R.string.chart_course_header_in_progress));
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // Dismissed before super.onDestroy so the dialog window is not left attached to a
        // destroyed activity.
        dismissStartDialog();
        super.onDestroy();
    }

    public void onClickFacebook(final View v) {
        // Opens the settings screen's Facebook auto-login only when the user is not already logged
        // in, and does nothing otherwise.
        if (!socialPrefs.isFacebookLoggedIn()) {
            Intent facebookLoginIntent = SettingsActivity.createIntentForAutoLoginFacebook(this);
            startActivity(facebookLoginIntent);
        }
    }

    public void onClickConnectButton(final View v) {

        socialPrefs.isFacebookLoggedIn();

        goToView(EXPLORE_LIST_VIEW);
        poiExplorePrefs.setUserHasStartedExploring(true);
    }

    public void onClickExploreScan(final View v) {

        // The clicked view's tag must hold a Long POI id; the cast fails on any other tag.
        selectedPoiId = (Long) v.getTag();

        String poiName = ModelQueries.getPOINameFromPOIId(DatabaseFactory.getAppDatabase(), selectedPoiId);

        //Track Event
        final Bundle eventAttributes = new Bundle();
        eventAttributes.putString(getString(R.string.analytics_param_key_category), getString(R.string.analytics_param_value_scavenger_hunt));
        eventAttributes.putString(getString(R.string.analytics_param_key_name), poiName);
        final String eventAction = getString(R.string.analytics_event_scan);
        AnalyticsManagerVersion4.trackEvent(this.getApplicationContext(), eventAction, eventAttributes);


        // The scan event is tracked on every click, but a scan is only launched for a POI not yet
        // verified, so re-clicking a found item does nothing further.
        if (!poiExplorePrefs.getIsPOIVerified(selectedPoiId)) {
            IntentIntegrator integrator = new IntentIntegrator(this);
            integrator.initiateScan();
        }
    }

    public void onClickPost(final View v) {
        // Uses the POI from the most recent scan click, which is the one just shown on the success
        // screen.
        final String scavengerShareText = getString(R.string.scavenger_share_msg, ModelQueries.getPOINameFromPOIId(DatabaseFactory.getAppDatabase(), selectedPoiId));

        //Use an intent to share the information.
        Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
        shareIntent.putExtra(Intent.EXTRA_TEXT, scavengerShareText);
        shareIntent.setType("text/plain");
        startActivity(Intent.createChooser(shareIntent, "Share Scavenger Info"));
        goToView(EXPLORE_LIST_VIEW);
    }

    public void onClickSkipPost(final View v) {
        goToView(EXPLORE_LIST_VIEW);
    }

    public void onClickRedeem(final View v) {
        // The dialog does not block, so this header update runs right after it opens; each button
        // handler updates the header again after the user's choice.
        showRedeemNowDialog();
        updateHeaderText();
    }

    public void onClickHeader(final View v) {

        // The completion screen is only reachable from the header while the prize is unclaimed.
        if (isExploreComplete() && !poiExplorePrefs.getUserHasUsedCoupon()) {
            goToView(EXPLORE_ALL_COMPLETE);
        }
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {

        super.onActivityResult(requestCode, resultCode, intent);

        // A result with request code 77 only returns to the list; scan results are told apart by
        // the zxing request code.
        if (requestCode == 77) {
            goToView(EXPLORE_LIST_VIEW);
        } else if (requestCode == IntentIntegrator.REQUEST_CODE) {
            IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);

            if (scanResult == null) {
                return;
            }

            // A scan yields text, and it must parse as a long equal to selectedPoiId. For example,
            // scanning "42" after clicking POI 42 verifies it, while "43" shows the failure
            // dialog. Non-numeric text is caught below and leaves the current view unchanged.
            String result = scanResult.getContents();
            if (result != null) {
                try {
                    long poiId = Long.parseLong(result);

                    //SEND UNLOCKED ITEM SUCCESS!!!!
                    if (poiId == selectedPoiId) {
                        // The order matters: the verified flag is stored first, so
                        // updateHeaderText and the reloaded list both see the new state before the
                        // success screen appears.
                        poiExplorePrefs.setIsPOIVerified(String.valueOf(poiId), true);

                        updateHeaderText();
                        load(true);
                        goToView(EXPLORE_SCAN_SUCCESS);
                    } else {
                        goToView(EXPLORE_LIST_VIEW);
                        showScanFailedDialog();
                    }

                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            } else {
                Toast toast = Toast.makeText(this, "No Result", Toast.LENGTH_SHORT);
                toast.show();
            }
        }
    }

    /**
     * Nulls the field after dismissing, so repeated calls from onCreate, the continue button and
     * onDestroy are harmless.
     */
    final void dismissStartDialog() {
        if (startDialog != null) {
            startDialog.dismiss();
            startDialog = null;
        }
    }

    public void showScanFailedDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {

            public void onClick(final DialogInterface dialog, final int which) {
                dialog.dismiss();
            }
        });

        builder.setTitle(R.string.scan_failed_dialog_title);
        builder.setMessage(R.string.scan_failed_dialog_message);
        builder.create().show();
    }

    public void showRedeemNowDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        // The positive button is "not now" and only closes the dialog; the negative "yes" button
        // is the one that spends the coupon.
        builder.setPositiveButton(getString(R.string.general_not_now), new DialogInterface.OnClickListener() {

            public void onClick(final DialogInterface dialog, final int which) {
                dialog.dismiss();
                updateHeaderText();
            }
        });

        builder.setNegativeButton(getString(R.string.general_yes), new DialogInterface.OnClickListener() {

            public void onClick(final DialogInterface dialog, final int which) {
                dialog.dismiss();
                // Marking the coupon used switches the header to the thanks text and keeps
                // onClickHeader from reopening the completion screen.
                poiExplorePrefs.setUserHasUsedCoupon(true);
                goToView(EXPLORE_LIST_VIEW);
                updateHeaderText();
            }
        });
        builder.setTitle(getString(R.string.redeem_now));
        builder.setMessage(getString(R.string.redeem_dialog_msg));

        builder.create().show();
    }

    public void goToView(final int which) {
        hideKeyboard();

        // Only the three known views log a screen view. The success label appends the selected
        // POI's name, for example the success string followed by " " and the POI name.
        switch (which) {
            case EXPLORE_LIST_VIEW:
            case EXPLORE_SCAN_SUCCESS:
            case EXPLORE_ALL_COMPLETE:
                String label = "";

                switch (which) {
                    case EXPLORE_LIST_VIEW:
                        label = getString(R.string.analytics_screen_scavenger_hunt_play_game);
                        break;
                    case EXPLORE_SCAN_SUCCESS:
                        String poiName = ModelQueries.getPOINameFromPOIId(DatabaseFactory.getAppDatabase(), selectedPoiId);
                        label = getString(R.string.analytics_screen_scavenger_hunt_success) + " " + poiName;
                        break;
                    case EXPLORE_ALL_COMPLETE:
                        label = getString(R.string.analytics_screen_scavenger_hunt_complete);
                        break;
                }

                AnalyticsManagerVersion4.trackScreenView(this, label);
                break;
        }

        if (previousView == NO_VIEW) {
            previousView = NO_VIEW;
        } else {
            previousView = currentView;
        }
        currentView = which;

        // Any value outside the flipper's child range is passed through unchecked.
        viewFlipper.setDisplayedChild(which);
    }

    public boolean isExploreComplete() {
        // Complete when every listed POI is verified, or when the verified count reaches the
        // preference threshold. For example, with 10 POIs and a threshold of 5, 6 verified gives
        // true. An empty list also returns true, because the loop never clears the flag.
        boolean exploreComplete = true;
        int verifiedCount = 0;

        for (int i = 0; i < exploreData.pois.size(); i++) {
            if (poiExplorePrefs.getIsPOIVerified(exploreData.pois.get(i).getId())) {
                verifiedCount++;
            } else {
                // Not every POI has been verified yet
                exploreComplete = false;
            }
        }

        if (verifiedCount >= EXPLORE_ITEMS_NEEDED_TO_COMPLETE) {
            exploreComplete = true;
        }

        return exploreComplete;
    }

    /**
     * Loads the explore list; category names are only loaded when not reloading.
     *
     * @param isReload true when the list is being refreshed after a scan
     */
    public void load(final boolean isReload) {
        // loadCategoryNames appends to the same list, so skipping it on reload keeps the names
        // from being added twice.
        if (!isReload) {
            loadCategoryNames();
        }
        loadExploreData();
        // A new adapter is built on each load so the list reflects the freshly loaded and
        // re-sorted POIs, including newly verified ones.
        adapter = new POIAdapter(this, exploreData.pois, POIAdapter.POIListType.poi_explore, null);
        exploreListView.setAdapter(adapter);
    }

    public void loadCategoryNames() {
        String[] categoriesToExclude = getResources().getStringArray(R.array.poi_excluded_categories);
        for (String category : categoriesToExclude) {
            categoryNames.add(category);
        }
    }

    /**
     * Builds Explore POI List
     */
    public void loadExploreData() {
        // A fresh container is created each time, so a reload replaces the previous POIs rather
        // than appending to them.
        exploreData = new ExploreData();

        for (int i = 0; i < subtypeIds.length; i++) {

            exploreData.pois.addAll(POI.LOADER.loadPOIsFromSubtypeId(DatabaseFactory.getAppDatabase(), subtypeIds[i]));
        }

        // The sort puts null names last. A leading "the " in any case is stripped and the rest is
        // compared case-insensitively, so "The Cove" sorts as "cove", after "Beach" and before
        // "Dunes". A POI in more than one subtype is added once per subtype.
        Collections.sort(exploreData.pois, new Comparator<POI>() {

            public int compare(final POI poi0, final POI poi1) {

                String name0 = poi0.getName();
                String name1 = poi1.getName();

                if (name0 == null && name1 == null) {
                    return 0;
                } else if (name0 == null) {
                    return 1;
                } else if (name1 == null) {
                    return -1;
                }

                String compareName0 = name0.toLowerCase().startsWith("the ") ? name0.substring(4) : name0;

                String compareName1 = name1.toLowerCase().startsWith("the ") ? name1.substring(4) : name1;

                return compareName0.toLowerCase().compareTo(compareName1.toLowerCase());
            }
        });
    }

    public void hideKeyboard() {
        try {
            // Any exception is swallowed so that goToView is never stopped by keyboard handling.
            InputMethodManager inputManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        } catch (Exception e) {
            // No focused view; nothing to hide
        }
    }

    /**
     * A plain holder for the loaded POI list; the private constructor means only this activity
     * creates it.
     */
    static final class ExploreData implements DataSet {

        public final ArrayList<POI> pois = new ArrayList<>();

        private ExploreData() {
        }
    }

}
