package com.bradanor.velocityweather.Core;

import android.graphics.Color;

import java.util.HashMap;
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
}
