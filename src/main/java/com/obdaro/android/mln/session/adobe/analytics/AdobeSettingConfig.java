/*
 * Gson model of an analytics setting: an enabled flag plus data typed Object, holding whatever
 * structure the JSON gives.
 */
package com.obdaro.android.mln.session.adobe.analytics;

import com.google.gson.annotations.Expose;

public class AdobeSettingConfig {

    @Expose
    private boolean enabled;

    @Expose
    private Object data;

    public Object getData() {
        return data;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
