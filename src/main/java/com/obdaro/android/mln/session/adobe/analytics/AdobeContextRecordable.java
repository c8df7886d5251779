/*
 * Builds an event's context data map, given the recorder's shared base data.
 */
package com.obdaro.android.mln.session.adobe.analytics;

import java.util.Map;

public interface AdobeContextRecordable {
    public Map<String, Object> getContextData(Map<String, Object> staticData);
}
