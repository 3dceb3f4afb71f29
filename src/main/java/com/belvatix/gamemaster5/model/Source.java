/*
 * Records whether content is custom or OGL plus a bookmark flag, and builds display text with a
 * fixed disclaimer appended.
 */
package com.belvatix.gamemaster5.model;

import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;

import com.belvatix.gamemaster5.util.UiUtils;

import java.io.Serializable;

public class Source implements Serializable {
    public enum SourceType {
        CUSTOM,
        OGL;

        public static int count() {
            return SourceType.values().length;
        }

        public static SourceType fromOrdinal(int i) {
            // The ordinal is clamped to 0 and count()-1, which is 1 with two constants, so 5 gives
            // OGL and -1 gives CUSTOM.
            return values()[UiUtils.clamp(i, 0, count() - 1)];
        }
    }

    public SourceType source = SourceType.CUSTOM;
    public Boolean bookmarked = false;

    public static SpannableStringBuilder withDisclaimer(String html) {
        SpannableStringBuilder text = new SpannableStringBuilder(html + "\nBy default, Game Master 5th Edition only contains content in `System Reference Document 5.1. To get all of the material from the official books you will need to enter it manually or import it into your Compendium. If you need import files, try searching online for files created by other users.");
        // Only the caller's text, the first html.length() characters, is bold; the disclaimer
        // stays plain, and INCLUSIVE_INCLUSIVE also bolds text later inserted at either edge.
        text.setSpan(new StyleSpan(Typeface.BOLD), 0, html.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        return text;
    }
}
