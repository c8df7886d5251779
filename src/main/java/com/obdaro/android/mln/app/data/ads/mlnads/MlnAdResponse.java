/*
 * Gson model of an ad response: a result code, the echoed request parameters and the list of ads.
 */
package com.obdaro.android.mln.app.data.ads.mlnads;

import com.google.common.collect.ImmutableList;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class MlnAdResponse {

    @Expose
    @SerializedName("rc")
    public String rc;

    @Expose
    @SerializedName("request_parameters")
    public AdRequestParameters requestParameters;

    @Expose
    @SerializedName("ad")
    public List<MlnAdData> ads = ImmutableList.of();
}
