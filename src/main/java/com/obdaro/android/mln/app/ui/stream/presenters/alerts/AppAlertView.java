package com.obdaro.android.mln.app.ui.stream.presenters.alerts;

import android.support.annotation.Nullable;

import com.obdaro.mlndata.content.impl.ClickAction;
import com.obdaro.mlndata.uri.MlnUri;

/**
 * The Android view representation of App provided content alerts
 */
public interface AppAlertView {

    /** set the text that should be displayed for the alert */
    void setAlertTitle(String title);

    /** set the background for the alert from the provided image URL */
    void setBackground(@Nullable String imageUrl);

    /**
     * Set the primarily color for the alert, used to provide visual representation of the
     * the severity of the alert
     */
    void setSeverity(@Nullable Severity severity);

    /**
     * Set the icon indicating the reason for the alert
     */
    void setIcon(@Nullable Icon icon);

    /**
     * Set the icon which can be loaded from a particular url
     */
    void setIcon(@Nullable String iconUrl);

    /**
     * Start the activity associated with the given click action
     */
    void launchClickAction(ClickAction clickAction);

    /**
     * Start the weather or non-expired local news uris
     */
    void launchUri(MlnUri... localNewsUris);

    /**
     * Available states of alert severity, mapped to visible colors
     */
    enum Severity {
        LOW,
        MEDIUM,
        HIGH
    }

    /**
     * The icon state to be displayed to indicate the reason for the alert
     */
    enum Icon {
        NEWS,
        WEATHER,
        DEFAULT
    }
}
