/*
 * Applies a built-in font family to a text view, chosen by an InternalFont constant and always in
 * the normal style.
 */
package com.obdaro.android.tools.data;

import android.graphics.Typeface;
import android.widget.TextView;

/**
 * With no constants, this enum serves only as a holder for static helpers.
 */
public enum FontUtils {;

    public enum InternalFont {
        ROBOTO_MEDIUM("sans-serif-medium");

        private final String family;

        InternalFont(final String family) {
            this.family = family;
        }
    }

    public static void setTypeface(final TextView view, final InternalFont font) {
        // The family is looked up by name, such as "sans-serif-medium".
        view.setTypeface(Typeface.create(font.family, Typeface.NORMAL));
    }
}
