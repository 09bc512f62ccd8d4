/*
 * Text view that shows the given score as plain digits, with no grouping, and shows 0 once
 * constructed.
 */
package com.selrodor.live.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Shows a trivia score as a number.
 */
public class ScoreView extends TextView {

    public ScoreView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScore(0);
    }

    public void setScore(int score) {
        setText(String.valueOf(score));
    }
}
