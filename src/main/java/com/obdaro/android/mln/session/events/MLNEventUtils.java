/*
 * Builds event description strings by joining path parts with " - " and skipping any part that is
 * null or empty.
 */
package com.obdaro.android.mln.session.events;

import com.google.common.base.Joiner;
import com.google.common.base.Strings;

import java.util.ArrayList;
import java.util.List;

public final class MLNEventUtils {

    private static final Joiner JOINER = Joiner.on(" - ");

    private MLNEventUtils() {
    }

    /**
     * Joins the non-empty parts of a navigation path, e.g. "News - Local - Title".
     */
    public static String buildDescription(final String... parts) {
        final List<String> present = new ArrayList<>();
        for (String part : parts) {
            // Null and empty parts are dropped so no doubled separators appear: ("News", "",
            // "Title") gives "News - Title", and with no parts left the result is an empty string.
            if (!Strings.isNullOrEmpty(part)) {
                present.add(part);
            }
        }
        return JOINER.join(present);
    }
}
