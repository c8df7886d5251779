/*
 * Gson model of a live tile alert. Its display window is given in epoch seconds. The getters turn
 * empty strings into absent values, seconds into Joda DateTimes, and the target string into a
 * parsed app URI.
 */
package com.obdaro.mlndata.alerts;

import com.obdaro.mlndata.uri.MlnUri;
import com.obdaro.mlndata.uri.MlnUris;
import com.google.common.base.MoreObjects;
import com.google.common.base.Optional;
import com.google.common.base.Strings;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import org.joda.time.DateTime;

public class LiveTileAlert {
    @SerializedName("title") @Expose
    private String title;
    /**
     * Epoch seconds; null when the JSON omits it, which leaves the window open on that side.
     */
    @SerializedName("startDisplay") @Expose
    private Long startDisplay;
    @SerializedName("endDisplay") @Expose
    private Long endDisplay;
    @SerializedName("backgroundImageUri") @Expose
    private String backgroundImage;
    @SerializedName("iconUri") @Expose
    private String icon;
    @SerializedName("targetUri") @Expose
    private String target;

    public String getTitle() {
        return title;
    }

    public Optional<DateTime> getStartDisplay() {
        return parse(startDisplay);
    }

    public Optional<DateTime> getEndDisplay() {
        return parse(endDisplay);
    }

    public Optional<String> getBackgroundImageUri() {
        return Optional.fromNullable(Strings.emptyToNull(backgroundImage));
    }

    public Optional<String> getIconUri() {
        return Optional.fromNullable(Strings.emptyToNull(icon));
    }

    public MlnUri getTargetUri() {
        // Gives null, not absent, when the target is empty or does not parse as an app URI.
        return Strings.isNullOrEmpty(target) ? null : MlnUris.tryParseUri(target).orNull();
    }

    private static Optional<DateTime> parse(final Long epochSeconds) {
        // Seconds are multiplied by 1000 for the millisecond DateTime constructor; for example,
        // 1500000000 becomes 1500000000000 ms. The multiplication is done in long.
        return epochSeconds == null ? Optional.<DateTime>absent() : Optional.of(new DateTime(epochSeconds * 1000L));
    }

    @Override
    public String toString() {
        // Leaves out the image and icon fields.
        return MoreObjects.toStringHelper(this).add("title", title).add("start", startDisplay)
                .add("end", endDisplay).add("target", target).toString();
    }
}
