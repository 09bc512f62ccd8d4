package com.bridania.master;

import android.app.Application;

import com.bridania.master.database.DatabaseFactory;
import com.bridania.master.util.ContextHelper;

/**
 * Base application of the host library: sets up what the app shares from its start.
 */
public class MyApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        ContextHelper.init(this);
        DatabaseFactory.init(this);
    }
}
