/*
 * Fragment that inflates the festival menu layout and, once its view exists, wires the light show
 * button so that a tap opens CUEActivity.
 */
package com.bridania.bet;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.bridania.master.view.FestRelativeLayout;
import com.selrodor.live.CUEActivity;

public class FestMenuFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fest_menu_layout, container, false);

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        FestRelativeLayout showButton = view.findViewById(R.id.lightshow_button);
        // The listener is set in onViewCreated because the button only exists after onCreateView
        // has inflated the layout, and each tap starts a new CUEActivity.
        showButton.setOnClickListener(v -> {
            Intent permissionIntent = new Intent(getContext(), CUEActivity.class);
            startActivity(permissionIntent);
        });
    }
}
