package com.selrodor.live.utils.media;

import android.content.Context;
import android.content.res.Resources;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.selrodor.live.R;
import com.selrodor.live.model.CUEFaq;

import java.util.IllegalFormatException;

/**
 * Helper class to localize FAQ specific to client,
 * such as replacing app name templates with actual client name
 */
public class FaqLocalizer {

    @NonNull
    public static CUEFaq[] localizeFaqs(@NonNull Context context, @Nullable CUEFaq[] source) {
        // Only null falls back to the resource FAQs; an empty array yields an empty result.
        if (source == null) {
            //no faqs received, use some default ones
            source = defaultFaqs(context);
        }

        Resources res = context.getResources();

        String appName = res.getString(R.string.cue_app_name);
        String[] appNameTemplates = res.getStringArray(R.array.cue_app_name_templates);
        // Localized copies go into a new array; the source entries are not changed.
        CUEFaq[] result = new CUEFaq[source.length];

        for (int i = 0; i < source.length; i++) {
            String title = replaceAppName(source[i].getTitle(), appName, appNameTemplates);
            String body = replaceAppName(source[i].getBody(), appName, appNameTemplates);

            result[i] = new CUEFaq(title, body);
        }

        return result;
    }

    @NonNull
    private static CUEFaq[] defaultFaqs(@NonNull Context context) {
        Resources res = context.getResources();

        String appName = res.getString(R.string.cue_app_name);
        String[] titles = res.getStringArray(R.array.cue_help_titles);
        String[] bodies = res.getStringArray(R.array.cue_help_bodies);

        // Titles and bodies are paired by index, so unequal lengths throw instead of pairing them
        // wrongly.
        if (titles.length != bodies.length) {
            throw new IllegalStateException("FAQ titles number doesn't match answers number");
        }

        int count = titles.length;
        CUEFaq[] result = new CUEFaq[count];

        for (int i = 0; i < count; i++) {
            // Each resource string receives the app name through its format placeholder.
            String title = String.format(titles[i], appName);
            String body = String.format(bodies[i], appName);
            result[i] = new CUEFaq(title, body);
        }

        return result;
    }

    private static String replaceAppName(@NonNull String text, @NonNull String appName, @NonNull String[] appNameTemplates) {
        String resultText = text;

        // Each template tag is replaced literally, in array order. The text then also goes through
        // String.format; a text that is not a valid format, such as one with a plain '%', is kept
        // as it is.
        for (String tag : appNameTemplates) {
            resultText = resultText.replace(tag, appName);
        }

        //support the original format replacement
        try {
            return String.format(resultText, appName);
        } catch (IllegalFormatException e) {
            return resultText;
        }
    }
}
