package com.selrodor.live.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.AttributeSet;
import android.widget.ProgressBar;

/**
 * A horizontal progress bar for a countdown: its progress is the time gone, and it changes to the
 * expiring colour once no more than the expiring timeout is left.
 */
public class CountdownProgressBar extends ProgressBar {

    private int progressColor;
    private int timeExpiringColor;
    private int timeExpiringTimeout = -1;

    public CountdownProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs, android.R.attr.progressBarStyleHorizontal);
    }

    public void setProgressColor(int color) {
        progressColor = color;
        updateColor();
    }

    public void setTimeExpiringColor(int color) {
        timeExpiringColor = color;
        updateColor();
    }

    public void setTimeExpiringTimeout(int timeout) {
        timeExpiringTimeout = timeout;
        updateColor();
    }

    public void disableTimeExpiring() {
        timeExpiringTimeout = -1;
        updateColor();
    }

    /**
     * True while the time left is within the expiring timeout.
     */
    private boolean isTimeExpiring() {
        return timeExpiringTimeout >= 0 && getMax() - getProgress() <= timeExpiringTimeout;
    }

    @Override
    public synchronized void setProgress(int progress) {
        super.setProgress(progress);
        updateColor();
    }

    private void updateColor() {
        int color = isTimeExpiring() ? timeExpiringColor : progressColor;
        if (color != 0) {
            setProgressTintList(ColorStateList.valueOf(color));
        }
    }
}
