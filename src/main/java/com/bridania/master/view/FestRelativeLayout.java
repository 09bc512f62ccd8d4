package com.bridania.master.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * A menu tile of the fest screens.
 */
public class FestRelativeLayout extends RelativeLayout {

    public FestRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
