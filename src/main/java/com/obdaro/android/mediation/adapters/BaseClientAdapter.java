/*
 * Defines the lifecycle and request contract shared by every ad network adapter.
 * AdapterMediationSelector asks only adapters reporting READY for an ad, turning every other state
 * into a rejection reason, and maps the AdResponse of each request to a selection or rejection.
 */
package com.obdaro.android.mediation.adapters;

import android.app.Activity;
import android.location.Location;

import com.obdaro.android.mediation.AppAdvisor;

import java.util.Map;
import java.util.concurrent.Callable;

public interface BaseClientAdapter {

    public enum AdResponse {
        FILLED,
        NOT_FILLED,
        ERROR
    }

    public enum AdapterState {
        UNCONFIGURED,
        UNINITIALIZED,
        READY,
        BUSY,
        COOLING_DOWN
    }

    public AdapterState getState();

    public String getDescription();

    public void configure();

    public void initialize(Activity activity);

    /**
     * Returns a task instead of a result, so the caller decides which thread runs the request and
     * how long to wait for it.
     */
    public Callable<AdResponse> makeAdRequest(AppAdvisor appAdvisor,
                                              Map<String, String> adRequestAdvice,
                                              Location adRequestLocation);

    public void resume();

    public void pause();

    public void destroy();

}
