// Stand-in for Amazon APS's com.amazon.device.ads.DTBAdResponse: a bid and its targeting key-values.
package com.amazon.device.ads;

import java.util.Map;

public final class DTBAdResponse {
    private final String bidId;
    final Map<String, String> targeting;

    DTBAdResponse(final String bidId, final Map<String, String> targeting) {
        this.bidId = bidId;
        this.targeting = targeting;
    }

    public String getBidId() {
        return bidId;
    }
}
