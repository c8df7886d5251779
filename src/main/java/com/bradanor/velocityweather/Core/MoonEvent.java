/*
 * Pairs a moon event's type string with the time it occurs.
 */
package com.bradanor.velocityweather.Core;

import java.util.Date;

public final class MoonEvent {
    public final String type;
    public final Date time;

    public MoonEvent(String type, Date time) {
        this.type = type;
        this.time = time;
    }
}
