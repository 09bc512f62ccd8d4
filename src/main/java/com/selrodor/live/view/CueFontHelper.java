/*
 * Loads font assets for numbered typeface types and applies them to text views and menu item
 * titles. A type number picks a string resource that names the asset file. loadTypeface creates
 * the Typeface from assets on first use and keeps it in a static cache. All three apply methods go
 * through it, and type 0 means leave the default font alone.
 */
package com.selrodor.live.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.Spanned;
import android.util.AttributeSet;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.collection.SparseArrayCompat;

import com.selrodor.live.R;

public class CueFontHelper {
    // Typeface type keys (1-9) mapped to the string resources holding the font asset names
    private static final SparseArrayCompat<Integer> fontResIds;
    /**
     * Holds created typefaces keyed by type number and is shared process-wide. Types 2 and 5 name
     * the same resource, but each gets its own cache entry and its own Typeface instance.
     */
    private static final SparseArrayCompat<Typeface> fontCache;

    static {
        fontResIds = new SparseArrayCompat<>();
        fontResIds.put(1, R.string.cue_font_pref);
        fontResIds.put(2, R.string.cue_font_scoreboardFont);
        fontResIds.put(3, R.string.cue_font_prefListeningLabelFont);
        fontResIds.put(4, R.string.cue_font_directionsLabelFont);
        fontResIds.put(5, R.string.cue_font_scoreboardFont);
        fontResIds.put(6, R.string.cue_font_infoFontBold);
        fontResIds.put(7, R.string.cue_font_infoFontReg);
        fontResIds.put(8, R.string.cue_font_infoFontItalics);
        fontResIds.put(9, R.string.cue_font_triviaScore);
        fontCache = new SparseArrayCompat<>();
    }

    public static void applyTypefaceAttributes(@NonNull TextView textView, @Nullable AttributeSet attributeSet) {
        TypedArray attributes = textView.getContext().obtainStyledAttributes(attributeSet,
                R.styleable.TextTypefaceStyle);
        // A view with no typeface_type attribute gets type 1. The array is recycled before the
        // typeface is applied because only this integer is needed from it.
        int type = attributes.getInteger(R.styleable.TextTypefaceStyle_typeface_type, 1);
        attributes.recycle();

        applyTypeface(textView, type);
    }

    public static void applyTypeface(@NonNull TextView textView, int type) {
        // Returns early in the layout editor preview, so no asset is loaded there.
        if (textView.isInEditMode()) return;
        if (type == 0) return;
        final Typeface typeface = loadTypeface(textView.getContext(), type);
        if (typeface != null) {
            textView.setTypeface(typeface);
        }
    }

    public static void applyMenuItemTypeface(@NonNull Context context,
                                             @NonNull MenuItem menuItem,
                                             int type) {
        if (type == 0) return;
        final Typeface typeface = loadTypeface(context, type);
        if (typeface != null) {
            SpannableString spannableString = new SpannableString(menuItem.getTitle());
            // The span runs from 0 to the title's length, so it covers the whole title.
            // INCLUSIVE_INCLUSIVE also extends it over text inserted at either end.
            spannableString.setSpan(new TypefaceSpan(typeface), 0, spannableString.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
            menuItem.setTitle(spannableString);
        }
    }

    @Nullable
    public static Typeface loadTypeface(@NonNull Context context, int key) {
        if (key == 0) return null;
        // On a cache hit, every later call with this key returns the same Typeface instance.
        Typeface typeface = fontCache.get(key);
        if (typeface == null) {
            // The resource id is unboxed from the map, so the key must be one of the registered
            // types 1 to 9.
            final int resId = fontResIds.get(key);
            final String fileName = context.getString(resId);

            typeface = Typeface.createFromAsset(context.getAssets(), fileName);
            fontCache.put(key, typeface);
        }
        return typeface;
    }
}
