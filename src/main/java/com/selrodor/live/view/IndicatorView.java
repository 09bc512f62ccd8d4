/*
 * Horizontal row of round 8dp dots. setIndicators rebuilds the dots and setActive recolours them:
 * the active dot is white and selected, the rest are grey.
 */
package com.selrodor.live.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

/**
 * A row of page dots, one of them active.
 */
public class IndicatorView extends LinearLayout {

    /**
     * Dots shown until setIndicators is called: the demo flow's two pages, loading and trigger.
     */
    private static final int DEFAULT_INDICATORS = 2;
    private static final int DOT_DP = 8;

    public IndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setIndicators(DEFAULT_INDICATORS);
    }

    public void setIndicators(int count) {
        // Old dots are removed first, so a second call replaces the row instead of appending to
        // it. The row always restarts with dot 0 active, and a count of zero leaves it empty.
        removeAllViews();
        int size = (int) (DOT_DP * getResources().getDisplayMetrics().density);
        for (int i = 0; i < count; i++) {
            View dot = new View(getContext());
            LayoutParams params = new LayoutParams(size, size);
            // Half a dot of margin on each side puts one full dot width between neighbours.
            params.setMargins(size / 2, 0, size / 2, 0);
            addView(dot, params);
        }
        setActive(0);
    }

    public void setActive(int position) {
        for (int i = 0; i < getChildCount(); i++) {
            // Each dot gets its own drawable because one shared drawable would change colour on
            // every dot at once. A position out of range leaves every dot grey.
            GradientDrawable dot = new GradientDrawable();
            dot.setShape(GradientDrawable.OVAL);
            dot.setColor(i == position ? Color.WHITE : Color.GRAY);
            getChildAt(i).setBackground(dot);
            getChildAt(i).setSelected(i == position);
        }
    }
}
