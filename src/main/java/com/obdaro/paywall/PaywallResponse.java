/*
 * Carries which of the four Result values settled an item request: allowed by authorization,
 * history or meter, or denied by the meter.
 */
package com.obdaro.paywall;

public class PaywallResponse {

    public enum Result {
        ALLOWED_BY_AUTHORIZATION,
        ALLOWED_BY_HISTORY,
        ALLOWED_BY_METER,
        DENIED_BY_METER
    }

    private final Result requestResult;

    public PaywallResponse(final Result requestResult) {
        this.requestResult = requestResult;
    }

    public Result getRequestResult() {
        return requestResult;
    }
}
