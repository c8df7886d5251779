/*
 * Base for service configurations that holds how many days a login stays valid. Gson reads it from
 * the loginValidDurationDays key, or a subclass constructor sets it.
 */
package com.obdaro.paywall.support;

import com.google.gson.annotations.SerializedName;

/**
 * What every paywall service's configuration holds.
 */
public abstract class ServiceConfigData {
    @SerializedName("loginValidDurationDays")
    private int loginValidDurationDays;

    protected ServiceConfigData(final int loginValidDurationDays) {
        this.loginValidDurationDays = loginValidDurationDays;
    }

    public int getLoginValidDurationDays() {
        return loginValidDurationDays;
    }
}
