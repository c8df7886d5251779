package com.bradanor.velocityweather.Core;

import android.graphics.Color;

import com.bradanor.velocityweather.R;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/** Colours and images the SDK draws with. */
public final class Resources {

    /** Fill colour of a polygon alert by its code. */
    public static final Map<String, Integer> alertColors = new HashMap<>();

    static {
        alertColors.put("TOR", Color.RED);
        alertColors.put("SVR", Color.rgb(255, 165, 0));
        alertColors.put("FFW", Color.rgb(139, 0, 0));
        alertColors.put("SMW", Color.rgb(255, 165, 0));
    }

    private Resources() {
    }

    public static int getSheerMarkerUpperImageId() {
        return R.drawable.wm_shear_marker_upper;
    }

    public static int getSheerMarkerLowerImageId() {
        return R.drawable.wm_shear_marker_lower;
    }

    /** The map image of a storm report by its type, e.g. "Tornado" or "Tstm Wnd Dmg". */
    public static int getLSRMapImageId(final String type) {
        String t = type == null ? "" : type.toLowerCase(Locale.US);
        if (t.contains("tornado") || t.contains("funnel")) {
            return R.drawable.wm_lsr_tornado;
        } else if (t.contains("hail")) {
            return R.drawable.wm_lsr_hail;
        } else if (t.contains("wind") || t.contains("wnd")) {
            return R.drawable.wm_lsr_wind;
        } else if (t.contains("flood") || t.contains("rain")) {
            return R.drawable.wm_lsr_flood;
        }
        return R.drawable.wm_lsr_other;
    }

    public static int getLSRInfoImageId(final String type) {
        return getLSRMapImageId(type);
    }
}
