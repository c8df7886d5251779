package com.obdaro.android.tools.data;

import com.google.gson.Gson;

public enum DataUtils {;

    private static final String CURRENT_APP_VERSION = "4.27.0.7";
    private static final Gson GSON = new Gson();

    public static Gson gson() {
        return GSON;
    }

    /**
     * Compares a dotted version ("v" prefix allowed) with the app's version, part by part:
     * negative when it is older, 0 when the same, positive when newer. Missing parts count as 0.
     */
    public static int compareToCurrentAppVersion(final String version) {
        final String[] parts = version.trim().replaceFirst("^[vV]", "").split("\\.");
        final String[] current = CURRENT_APP_VERSION.split("\\.");
        for (int i = 0; i < Math.max(parts.length, current.length); i++) {
            final int result = Integer.compare(part(parts, i), part(current, i));
            if (result != 0) {
                return result;
            }
        }
        return 0;
    }

    private static int part(final String[] parts, final int index) {
        return index < parts.length ? Integer.parseInt(parts[index].trim()) : 0;
    }
}
