package com.bridania.bet;

import android.os.Bundle;
import android.view.View;

import com.bridania.master.base.BaseActivity;

/**
 * The app's start screen: a button for each part of the app, and a container for the parts that
 * are fragments.
 */
public class LauncherActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.launcher_activity);
    }

    public void onClickScavengerHunt(View view) {
        startActivity(ScavengerHuntActivity.createIntent(this));
    }
}
