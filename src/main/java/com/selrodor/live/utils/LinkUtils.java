package com.selrodor.live.utils;

import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.style.URLSpan;
import android.widget.TextView;

import androidx.annotation.NonNull;

/**
 * Link span related utilities
 */
public class LinkUtils {

    /**
     * Remove urlspan underline for given [textView]
     *
     * @param textView target text view
     */
    public static void stripLinkUnderlines(@NonNull TextView textView) {
        // Works on a copy, so spans can be edited even when the view's text is not Spannable.
        Spannable spannable = new SpannableString(textView.getText());
        URLSpan[] spans = spannable.getSpans(0, spannable.length(), URLSpan.class);
        for (URLSpan span : spans) {
            // Start and end are read before removal, because a removed span no longer has a
            // position.
            int start = spannable.getSpanStart(span);
            int end = spannable.getSpanEnd(span);
            spannable.removeSpan(span);
            span = new NoUnderlineUrlSpan(span.getURL());
            spannable.setSpan(span, start, end, 0);
        }
        // The copy must be set back on the view, since editing it leaves the view's text
        // unchanged.
        textView.setText(spannable);
    }

    /**
     * [URLSpan] descendant which draws text without underline
     */
    static class NoUnderlineUrlSpan extends URLSpan {
        /**
         * Constructor
         *
         * @param url link to span
         */
        NoUnderlineUrlSpan(String url) {
            super(url);
        }

        /**
         * Disable text underline
         *
         * @param ds [TextPaint]
         */
        @Override
        public void updateDrawState(TextPaint ds) {
            super.updateDrawState(ds);
            // Applied after super, so the link colour from the parent stays and only the underline
            // is turned off.
            ds.setUnderlineText(false);
        }
    }
}
