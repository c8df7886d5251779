/*
 * Converts a Throwable and its cause chain into Sentry's exception payload, with one
 * SentryExceptionValue per throwable, outermost first, each carrying a SentryStackTrace. The same
 * values then supply a culprit frame and a fingerprint list for the event that holds them.
 */
package com.obdaro.sentry.data;

import com.google.common.base.Optional;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.collect.ImmutableList;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;

@SuppressWarnings({"WeakerAccess", "unused", "UnusedReturnValue"})
public class SentryException {
    public static final String KEYNAME = "exception";

    @Expose
    @SerializedName("values")
    List<SentryExceptionValue> exceptionValues;

    // Each call returns a fresh immutable copy; copyOf throws NullPointerException if the values
    // were never set.
    public List<SentryExceptionValue> getExceptionValues() {
        return ImmutableList.copyOf(exceptionValues);
    }

    // Returns absent when no filter is given. Frames run from the outermost call inward, so for
    // each value the first match is its outermost frame whose module passes. The outer loop keeps
    // going, so a later value's match overwrites an earlier one, and the result comes from the
    // last value in the chain that has a match.
    public Optional<StackFrame> findCulprit(@Nullable Predicate<String> inAppFilter) {
        Optional<StackFrame> result = Optional.absent();
        if(inAppFilter != null) {
            for( SentryExceptionValue sev : exceptionValues ) {
                for( StackFrame frame : sev.stackTrace.getFrames()) {
                    if(inAppFilter.apply(frame.getModule())) {
                        result = Optional.of(frame);
                        break;
                    }
                }
            }
        }
        return result;
    }

    // For each value, emits a type(module) entry followed by one module.function(file:line) entry
    // per in-app frame. A value with no in-app frames adds nothing, because its list then holds
    // only the header. For example, IOException(java.io) with one in-app frame yields two entries.
    public List<String> calculateFingerprint() {
        ImmutableList.Builder<String> result = ImmutableList.builder();

        List<String> exceptionArray = new ArrayList<>();
        for(SentryExceptionValue sev : exceptionValues) {
            String valueBlame = String.format("%s(%s)", sev.getType(), sev.getModule());
            exceptionArray.add( valueBlame );
            for (StackFrame sf : sev.stackTrace.frames) {
                if (sf.getInApp()) {
                    String blame = String.format("%s.%s(%s:%s)", sf.getModule(), sf.getFunction(), sf.getFilename(), sf.getLineNumber());
                    exceptionArray.add(blame);
                }
            }
            if(exceptionArray.size() > 1) {
                result.addAll(exceptionArray);
            }
            // Reset so that each value's entries are judged on their own.
            exceptionArray.clear();
        }

        return result.build();
    }

    public static SentryException ofValues(List<SentryExceptionValue> exceptionValues) {
        SentryException ex = new SentryException();
        ex.exceptionValues = ImmutableList.copyOf(exceptionValues);
        return ex;
    }

    // Follows getCause() until it returns null, turning each link into one value; a null filter
    // marks every frame as in-app.
    public static SentryException fromThrowable(Throwable t, @Nullable Predicate<String> inAppFilter) {
        if (inAppFilter == null) {
            inAppFilter = Predicates.alwaysTrue();
        }

        boolean topException = true;
        ImmutableList.Builder<SentryExceptionValue> builder = ImmutableList.builder();
        while (t != null) {
            List<StackTraceElement> stackTraces = ImmutableList.copyOf(t.getStackTrace());
            SentryStackTrace stackTrace = SentryStackTrace.fromTrace( stackTraces, inAppFilter );
            String exceptionName = t.getClass().getSimpleName();
            // Every value after the first is typed "Caused by X", as in Java's printed traces.
            if(!topException) {
                exceptionName = "Caused by " + exceptionName;
            }
            SentryExceptionValue exceptionValue = SentryExceptionValue.withMessage( t.getMessage())
                            .type(exceptionName)
                            .module( t.getClass().getPackage().getName() )
                            .stacktrace(stackTrace);

            builder.add(exceptionValue);
            t = t.getCause();
            topException = false;
        }
        return ofValues(builder.build());
    }

}
