/*
 * Event tracked as a named action, with context data it builds itself.
 */
package com.obdaro.android.mln.session.adobe.analytics;

public interface AdobeAction extends AdobeContextRecordable {
    public String getActionName();
}
