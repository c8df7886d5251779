// Stand-in for Amazon APS's com.amazon.device.ads.DTBAdSize.
package com.amazon.device.ads;

public final class DTBAdSize {
    final int width;
    final int height;
    final String slotUUID;

    public DTBAdSize(final int width, final int height, final String slotUUID) {
        this.width = width;
        this.height = height;
        this.slotUUID = slotUUID;
    }
}
