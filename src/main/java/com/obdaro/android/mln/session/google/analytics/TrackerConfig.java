package com.obdaro.android.mln.session.google.analytics;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * TrackerConfig encapsulates the Google Analytics Service TrackerID and Sampling rate.
 * TrackerConfigs are used in concert through the TrackerGroup for tracking.
 *
 * A TrackerID is a string that represents a single tracker construct in the Google Analytics
 * Service.
 *
 * Sampling rate states how frequently to record events at the tracker as a percentage between
 * 0 and 100.
 */
public class TrackerConfig {

    @SerializedName("sampling_rate")
    @Expose
    private String mSamplingRate;

    @SerializedName("id")
    @Expose
    private String mTrackerId;


    public double getSamplingRate() {
        double result = 100;
        try {
            result = Double.parseDouble(mSamplingRate);
        } catch ( Exception e ) {
            // swallowed; keep the default rate
        }
        return result;
    }

    public String getTrackerId() {
        return mTrackerId;
    }
}
