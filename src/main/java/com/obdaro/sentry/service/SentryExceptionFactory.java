/*
 * Converts a Throwable and its chain of causes into SentryException values, one for each link, and
 * turns each link's stack trace into frames marked by an in-app filter. A hook registered for a
 * throwable's exact class can take over parsing from that link onward. The hook receives this
 * factory, so it can reuse getValue or parseException.
 */
package com.obdaro.sentry.service;

import com.obdaro.sentry.Sentry;
import com.obdaro.sentry.data.SentryException;
import com.obdaro.sentry.data.SentryExceptionValue;
import com.obdaro.sentry.data.SentryStackTrace;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.util.Collections;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

public class SentryExceptionFactory {

  private final Predicate<String> inAppFilter;
  private final Map<Class<? extends Throwable>, Sentry.ParseThrowableHook>
      hookMap;

  public SentryExceptionFactory(@Nullable Predicate<String> inAppFilter,
                                @Nullable Map<Class<? extends Throwable>,
                                      Sentry.ParseThrowableHook> hookMap) {
    // Without a filter, every frame counts as in-app.
    this.inAppFilter = inAppFilter != null
        ? inAppFilter
        : Predicates.<String>alwaysTrue();
    if (hookMap != null) {
      // The copy keeps later changes to the caller's map from affecting parsing.
      this.hookMap = ImmutableMap.copyOf(hookMap);
    } else {
      this.hookMap = Collections.emptyMap();
    }
  }

  public SentryExceptionValue getValue(Throwable throwable) {
    return getValue(throwable, null);
  }

  public SentryExceptionValue getValue(Throwable throwable,
                                       @Nullable String typePrefix) {
    ImmutableList<StackTraceElement> originalFrames =
        ImmutableList.copyOf(throwable.getStackTrace());
    SentryStackTrace trace =
        SentryStackTrace.fromTrace(originalFrames, inAppFilter);
    String type = throwable.getClass().getSimpleName();
    if (!Strings.isNullOrEmpty(typePrefix)) {
      // For example, a cause that is a java.io.IOException gets the type "Caused by IOException"
      // and the module "java.io".
      type = typePrefix + " " + type;
    }
    return SentryExceptionValue.withMessage(throwable.getMessage())
        .type(type)
        .module(throwable.getClass().getPackage().getName())
        .stacktrace(trace);
  }

  public SentryException parseException(Throwable throwable) {
    return parseException(throwable, true);
  }

  public SentryException parseException(Throwable throwable, boolean isTop) {
    ImmutableList.Builder<SentryExceptionValue> builder =
        ImmutableList.builder();
    while (throwable != null) {
      Class<? extends Throwable> tClazz = throwable.getClass();
      // The lookup matches the exact runtime class only, so a hook registered for a superclass is
      // not used for its subclasses.
      if (hookMap.containsKey(tClazz)) {
        Sentry.ParseThrowableHook hook = hookMap.get(tClazz);
        SentryException hookException = hook.parseThrowable(this, throwable);
        builder.addAll(hookException.getExceptionValues());
        // The hook's values replace the rest of the chain; causes after this link are not walked
        // further here.
        break;
      } else {
        // Only the first value parsed with isTop true has no prefix. For example, a
        // RuntimeException caused by an IOException gives "RuntimeException" and then "Caused by
        // IOException".
        final String typeStr = isTop ? null : "Caused by";
        isTop = false;
        builder.add(getValue(throwable, typeStr));
      }
      throwable = throwable.getCause();
    }
    return SentryException.ofValues(builder.build());
  }
}
