/*
 * Carries the single success flag of a general subscription answer, read through Gson's @Expose.
 */
package com.obdaro.mlndata.push.data.v0;

import com.google.gson.annotations.Expose;

@Deprecated
public class GeneralSubscriptionResponse {
    @Expose
    private boolean success;

    public boolean isSuccess() {
        return success;
    }
}
