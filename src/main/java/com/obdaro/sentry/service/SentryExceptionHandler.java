/*
 * Wraps a thread's uncaught-exception handler. The wrapper turns the throwable into a FATAL event,
 * writes it to the event store, and then passes the throwable to the handler the thread had
 * before.
 */
package com.obdaro.sentry.service;

import com.obdaro.sentry.data.SentryEvent;

import java.io.IOException;

public class SentryExceptionHandler {

  private static final String UNCAUGHT_MESSAGE = "Uncaught Exception";

  private final SentryEventFactory factory;
  private final SentryEventStore store;

  public SentryExceptionHandler(SentryEventFactory factory,
                                SentryEventStore store) {
    this.factory = factory;
    this.store = store;
  }

  public void installHandler(Thread thread) {
    // The previous handler is read before it is replaced, so the new handler can chain to it
    // instead of calling itself.
    final Thread.UncaughtExceptionHandler defaultHandler =
        thread.getUncaughtExceptionHandler();
    Thread.UncaughtExceptionHandler sentryHandler =
        new Thread.UncaughtExceptionHandler() {
          @Override
          public void uncaughtException(Thread t, Throwable e) {
            SentryEvent event =
                factory.createFromThrowable(e, SentryEvent.Level.FATAL,
                    UNCAUGHT_MESSAGE);

            // The event is stored before the previous handler runs. Storing only writes to disk,
            // and sending happens later through submitEvents.
            try {
              store.storeEvent(event);
            } catch (IOException e1) {
              // the event is lost if it cannot be stored
            }
            // The throwable is passed on only when a previous handler was returned.
            if (defaultHandler != null) {
              defaultHandler.uncaughtException(t, e);
            }
          }
        };
    thread.setUncaughtExceptionHandler(sentryHandler);
  }
}
