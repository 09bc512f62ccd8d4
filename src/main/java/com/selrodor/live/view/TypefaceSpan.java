/*
 * A span that puts its one typeface on the paint both when text is measured and when it is drawn,
 * so the laid-out widths match the drawn glyphs.
 */
package com.selrodor.live.view;

import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

import androidx.annotation.NonNull;

/**
 * Draws the text it spans in the given typeface.
 */
public class TypefaceSpan extends MetricAffectingSpan {

    @NonNull
    private final Typeface typeface;

    public TypefaceSpan(@NonNull Typeface typeface) {
        this.typeface = typeface;
    }

    @Override
    public void updateDrawState(TextPaint paint) {
        paint.setTypeface(typeface);
    }

    @Override
    public void updateMeasureState(@NonNull TextPaint paint) {
        paint.setTypeface(typeface);
    }
}
