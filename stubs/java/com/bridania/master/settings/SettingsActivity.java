package com.bridania.master.settings;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

/**
 * STAND-IN for the host library's settings screen with its Facebook sign-in. Sign-in services are
 * not rebuilt here: this screen says so and logs nobody in.
 */
public class SettingsActivity extends Activity {

    public static final String EXTRA_AUTO_LOGIN_FACEBOOK = "auto_login_facebook";

    public static Intent createIntentForAutoLoginFacebook(final Context context) {
        return new Intent(context, SettingsActivity.class).putExtra(EXTRA_AUTO_LOGIN_FACEBOOK, true);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView text = new TextView(this);
        text.setText("Facebook sign-in is not available in this build.");
        setContentView(text);
    }
}
