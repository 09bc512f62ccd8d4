package com.bridania.master.retail.poi;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.bridania.master.R;
import com.bridania.master.model.POI;
import com.bridania.master.preferences.PoiExplorePreferences;
import com.bridania.master.preferences.PreferencesFactory;

import java.util.List;

/**
 * List rows for POIs. In a poi_explore list each row shows the POI's name, whether it is
 * verified, and a scan button tagged with the POI's id; the button's click goes to the
 * listener given, or else to the hosting activity's onClickExploreScan.
 */
public class POIAdapter extends ArrayAdapter<POI> {

    public enum POIListType {
        poi_explore
    }

    private final PoiExplorePreferences poiExplorePreferences = PreferencesFactory.getActivePoiExplorePreferences();
    private final View.OnClickListener scanClickListener;

    public POIAdapter(final Context context, final List<POI> pois, final POIListType listType,
                      final View.OnClickListener scanClickListener) {
        super(context, R.layout.poi_explore_list_item, pois);
        this.scanClickListener = scanClickListener;
    }

    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent) {
        View row = convertView != null ? convertView
                : LayoutInflater.from(getContext()).inflate(R.layout.poi_explore_list_item, parent, false);
        POI poi = getItem(position);
        ((TextView) row.findViewById(R.id.poi_explore_item_name)).setText(poi.getName());
        ((TextView) row.findViewById(R.id.poi_explore_item_status)).setText(
                poiExplorePreferences.getIsPOIVerified(poi.getId())
                        ? R.string.poi_explore_verified : R.string.poi_explore_not_verified);
        View scanButton = row.findViewById(R.id.poi_explore_item_scan_btn);
        scanButton.setTag(poi.getId());
        if (scanClickListener != null) {
            scanButton.setOnClickListener(scanClickListener);
        }
        return row;
    }
}
