/*
 * Builds SentryEvent objects from a Throwable or a plain message and passes each new event to an
 * optional capture listener before returning it. For throwables, a SentryExceptionFactory that
 * shares the same in-app filter turns the cause chain into exception values, and the filter also
 * picks the culprit frame.
 */
package com.obdaro.sentry.service;

import com.obdaro.sentry.Sentry;
import com.obdaro.sentry.data.SentryEvent;
import com.obdaro.sentry.data.SentryException;
import com.obdaro.sentry.data.StackFrame;
import com.google.common.base.Optional;
import com.google.common.base.Predicate;
import com.google.common.base.Strings;

import java.lang.ref.WeakReference;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SentryEventFactory {

  private static final String EXCEPTION_MESSAGE = "%s (%s)";

  /**
   * Held weakly, so a listener that nothing else references can be collected, and notifications
   * then stop without error.
   */
  private final WeakReference<Sentry.OnCaptureListener> listenerRef;
  private final SentryExceptionFactory exceptionFactory;
  private final Predicate<String> inAppFilter;

  public SentryEventFactory(Sentry.OnCaptureListener captureListener,
                            Predicate<String> inAppFilter,
                            Map<Class<? extends Throwable>, Sentry.ParseThrowableHook> hookMap) {
    listenerRef = new WeakReference<>(captureListener);
    this.inAppFilter = inAppFilter;
    this.exceptionFactory = new SentryExceptionFactory(inAppFilter, hookMap);
  }

  public SentryEvent createFromThrowable(@NotNull Throwable throwable,
                                         @NotNull SentryEvent.Level level,
                                         @Nullable String message) {
    String eventMessage = throwable.toString();
    // For example, an IllegalStateException with message "bad" and the extra message "Uncaught
    // Exception" gives "java.lang.IllegalStateException: bad (Uncaught Exception)". A null or
    // empty extra message leaves the throwable's own text alone.
    if (!Strings.isNullOrEmpty(message)) {
      // <throwable> (<message>)
      eventMessage = String.format(EXCEPTION_MESSAGE, eventMessage, message);
    }
    SentryException exception = exceptionFactory.parseException(throwable);
    SentryEvent event = SentryEvent.createEvent(level, eventMessage)
        .exception(exception);
    // The culprit is set only when the exception has a frame that the in-app filter accepts;
    // otherwise the event has no culprit.
    Optional<StackFrame> culprit = exception.findCulprit(inAppFilter);
    if (culprit.isPresent()) {
      event.culprit(culprit.get().toString());
    }

    // The listener sees the fully built event, including the culprit, and sees it before the
    // caller does.
    notifyListener(event);
    return event;
  }

  public SentryEvent createMessage(SentryEvent.Level level, String message) {
    SentryEvent event = SentryEvent.createEvent(level, message);
    notifyListener(event);
    return event;
  }

  private void notifyListener(SentryEvent event) {
    Sentry.OnCaptureListener listener = listenerRef.get();
    if (listener != null) {
      listener.onEventCapture(event);
    }
  }
}
