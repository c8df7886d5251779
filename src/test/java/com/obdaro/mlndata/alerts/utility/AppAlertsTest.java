/*
 * Checks AppAlerts.shouldShowAlert on LiveTileAlert objects that Gson builds from JSON.
 */
package com.obdaro.mlndata.alerts.utility;

import com.obdaro.mlndata.alerts.LiveTileAlert;
import com.google.gson.Gson;

import org.joda.time.DateTime;
import org.junit.Test;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class AppAlertsTest {

    private static LiveTileAlert alert(final String json) {
        return new Gson().fromJson(json, LiveTileAlert.class);
    }

    @Test
    public void showsOnlyInsideDisplayWindow() {
        // The asserts treat startDisplay and endDisplay as seconds: 1000 and 2000 line up with
        // 1_000_000 and 2_000_000 ms, so the start itself shows and the end is already hidden.
        LiveTileAlert alert = alert("{\"title\":\"Live\",\"startDisplay\":1000,\"endDisplay\":2000}");
        assertFalse(AppAlerts.shouldShowAlert(alert, new DateTime(999_000L)));
        assertTrue(AppAlerts.shouldShowAlert(alert, new DateTime(1_000_000L)));
        assertFalse(AppAlerts.shouldShowAlert(alert, new DateTime(2_000_000L)));
    }

    @Test
    public void withoutWindowAlwaysShows() {
        assertTrue(AppAlerts.shouldShowAlert(alert("{\"title\":\"Open\"}"), DateTime.now()));
    }
}
