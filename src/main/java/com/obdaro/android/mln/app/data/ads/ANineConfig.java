/*
 * Gson-mapped ad configuration with an enabled flag, a platform UUID and a map of slots.
 * NULL_CONFIG is a disabled instance with an empty UUID and an empty immutable slot map.
 */
package com.obdaro.android.mln.app.data.ads;

import com.google.common.collect.ImmutableMap;
import com.google.gson.annotations.Expose;

import java.util.Map;

public class ANineConfig {
    @Expose
    private boolean enabled;

    @Expose
    private String platform_uuid;

    @Expose
    private Map<String, String> slots;

    public static final ANineConfig NULL_CONFIG = getEmptyConfig();

    public boolean isEnabled() {
        return enabled;
    }

    public String getPlatformUuid() {
        return platform_uuid;
    }

    /**
     * Gson leaves a field missing from the JSON at its default, so this can be null.
     */
    public Map<String, String> getSlots() {
        return slots;
    }

    private static ANineConfig getEmptyConfig(){
        ANineConfig result = new ANineConfig();
        result.enabled = false;
        result.platform_uuid = "";
        result.slots = ImmutableMap.of();
        return result;
    }
}
