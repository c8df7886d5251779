/*
 * Holds whether MoatAnalytics tracking is on and which partner code to use, read from a JSON
 * setting. getConfig(SettingRetriever) parses the MOAT_TRACKER_PARTNER_CODES setting into the
 * private Data holder, and falls back to a shared disabled instance when the setting is absent.
 * getConfig(Context) instead returns the config the existing session already holds, and initialize
 * starts tracking only when enabled.
 */
package com.obdaro.android.mln.session.moat;

import android.content.Context;

import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.mln.session.MLNSession;
import com.obdaro.android.tools.data.DataUtils;
import com.obdaro.mlndata.SettingRetriever;
import com.obdaro.mlndata.utils.RxDataUtils;
import com.google.common.base.Optional;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.ixdenor.analytics.mobile.nxw.MoatAnalytics;

import org.jetbrains.annotations.Nullable;

public class MoatTrackerConfig {
    @Nullable private final String partnerCode;
    private final boolean enabled;
    /**
     * Shared result for a missing setting: disabled, with no partner code.
     */
    private static final MoatTrackerConfig DISABLED = new MoatTrackerConfig(false, null);

    public MoatTrackerConfig(boolean Enabled, @Nullable String code) {
        enabled = Enabled;
        partnerCode = code;
    }


    private MoatTrackerConfig(Data data) {
        this.partnerCode = data.partnerCode;
        // Only an "enabled" value of exactly 1 turns tracking on; a missing field (null) or any
        // other number, such as 0 or 2, leaves it off.
        this.enabled = data.enabled != null && data.enabled.equals(1);
    }


    public void initialize(Context context) {
        if (this.enabled) {
            // Starts tracking with the application object looked up from the application-level
            // context, not the caller's context.
            MoatAnalytics.getInstance().start(MobileLocalNews.getInstance(context.getApplicationContext()));

        }
    }

    public static MoatTrackerConfig getConfig(SettingRetriever settings) {
        Optional<Data> settingForKey =
                settings.getSettingForKey(
                        "MOAT_TRACKER_PARTNER_CODES",
                        RxDataUtils.mapJsonFromString(DataUtils.gson(), Data.class));
        MoatTrackerConfig result = DISABLED;
        if (settingForKey.isPresent()) {
            result = new MoatTrackerConfig(settingForKey.get());
        }
        return result;
    }

    public static MoatTrackerConfig getConfig(Context context) {
        // Needs a session to already exist, and returns that session's stored config rather than
        // reading the settings again.
        return MLNSession.getExistingInstance(context).getMoatSettings();
    }

    @Nullable
    public String getPartnerCode() {
        return partnerCode;
    }

    public boolean isEnabled() {
        return enabled;
    }

    private static class Data {
        /**
         * Gson field mapping: "video_code" fills the partner code, and "enabled" is read as a
         * number rather than a boolean.
         */
        @Expose @SerializedName("video_code")
        private String partnerCode;
        @Expose @SerializedName("enabled")
        private Integer enabled;
    }
}
