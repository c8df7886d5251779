package com.obdaro.mlndata.alerts.utility;

import com.obdaro.mlndata.alerts.LiveTileAlert;

import org.joda.time.DateTime;

public enum AppAlerts {
    ;

    /**
     * An alert shows from its start display time (if any) until before its end display time (if any).
     */
    public static boolean shouldShowAlert(final LiveTileAlert alert, final DateTime now) {
        final DateTime start = alert.getStartDisplay().orNull();
        final DateTime end = alert.getEndDisplay().orNull();
        return (start == null || !start.isAfter(now)) && (end == null || end.isAfter(now));
    }
}
