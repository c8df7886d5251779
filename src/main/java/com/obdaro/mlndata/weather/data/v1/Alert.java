/*
 * Gson model of one v1 weather alert that can be ordered by seriousness. The severity string from
 * the JSON is normalized into AlertSeverity on each read. compareTo sorts by that severity first,
 * then by the updated timestamp, then by the expires timestamp.
 */
package com.obdaro.mlndata.weather.data.v1;

import com.google.common.base.Enums;
import com.google.common.base.MoreObjects;
import com.google.common.collect.ComparisonChain;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.Locale;

public class Alert implements Comparable<Alert> {
    @SerializedName("title") @Expose
    private String title;
    @SerializedName("severity") @Expose
    private String severity;
    @SerializedName("description") @Expose
    private String description;
    @SerializedName("updated") @Expose
    private Timestamp updated;
    @SerializedName("expires") @Expose
    private Timestamp expires;

    public String getTitle() {
        return title;
    }

    /**
     * Null becomes "UNKNOWN", and the text is upper-cased with Locale.US so the default locale
     * cannot change the letters. Names that match no constant fall back to UNKNOWN, so "severe"
     * gives SEVERE and "Warning" gives UNKNOWN.
     */
    public AlertSeverity getSeverity() {
        return Enums.getIfPresent(AlertSeverity.class, MoreObjects.firstNonNull(severity, "UNKNOWN").toUpperCase(Locale.US)).or(AlertSeverity.UNKNOWN);
    }

    public String getDescription() {
        return description;
    }

    public Timestamp getUpdated() {
        return updated;
    }

    public Timestamp getExpires() {
        return expires;
    }

    /**
     * Ascending order follows AlertSeverity declaration order, so a sort puts UNKNOWN first and
     * EXTREME last; the timestamps only break ties.
     */
    @Override
    public int compareTo(Alert that) {
        return ComparisonChain.start()
                .compare(this.getSeverity(), that.getSeverity())
                .compare(this.getUpdated(), that.getUpdated())
                .compare(this.getExpires(), that.getExpires())
                .result();
    }
}
