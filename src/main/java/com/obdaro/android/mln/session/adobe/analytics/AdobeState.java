/*
 * Event tracked as a named state, with context data built from the shared base map.
 */
package com.obdaro.android.mln.session.adobe.analytics;

public interface AdobeState extends AdobeContextRecordable {
    public String getStateName();
}
