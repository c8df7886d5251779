/*
 * Saves captured events and later passes the stored ones to an EventSubmitter.
 */
package com.obdaro.sentry.service;

import com.obdaro.sentry.data.SentryEvent;

import java.io.IOException;

public interface SentryEventStore {

  void storeEvent(SentryEvent event) throws IOException;

  void submitEvents(EventSubmitter submitter);

}
