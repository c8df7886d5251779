// Stand-in for Amazon APS's com.amazon.device.ads.AdError.
package com.amazon.device.ads;

public final class AdError {
    /**
     * Only NO_FILL exists here; the SDK's enum has more codes.
     */
    public enum ErrorCode { NO_FILL }

    private final ErrorCode code;
    private final String message;

    AdError(final ErrorCode code, final String message) {
        this.code = code;
        this.message = message;
    }

    public ErrorCode getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
