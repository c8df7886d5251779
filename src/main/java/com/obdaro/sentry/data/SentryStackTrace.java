/*
 * Turns a list of Java stack trace elements into Sentry frames, marking each one in-app by testing
 * its class name against a filter the caller supplies.
 */
package com.obdaro.sentry.data;

import com.google.common.base.Predicate;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

@SuppressWarnings({"WeakerAccess", "unused", "UnusedReturnValue"})
public class SentryStackTrace {
    public static final String KEYNAME = "stacktrace";

    @Expose
    List<StackFrame> frames;

    @Expose
    @SerializedName("frames_omitted")
    List<Integer> framesOmitted;

    public SentryStackTrace frames(List<StackFrame> frames) {
        this.frames = ImmutableList.copyOf(frames);
        return this;
    }

    public static SentryStackTrace fromTrace(List<StackTraceElement> stackTraces, Predicate<String> inAppFilter) {
        ImmutableList.Builder<StackFrame> builder = ImmutableList.builder();
        // Java lists the innermost call first, while Sentry expects the oldest frame first, so the
        // list is reversed; for example, [throwSite, caller, main] becomes main, caller,
        // throwSite.
        for( StackTraceElement ste: Lists.reverse(stackTraces)) {

            // The class name fills module, so both the in-app filter and findCulprit test fully
            // qualified class names.
            StackFrame sf = StackFrame.from( ste.getFileName(), ste.getMethodName(), ste.getClassName())
                    .lineNumber( ste.getLineNumber() )
                    .inApp(inAppFilter.apply(ste.getClassName()));
            builder.add( sf );
        }

        return new SentryStackTrace().frames( builder.build() );
    }

    // Each call returns a fresh immutable copy; it throws NullPointerException if frames were
    // never set.
    public List<StackFrame> getFrames() {
        return ImmutableList.copyOf(frames);
    }

}
