/*
 * Models one frame of a Sentry stack trace: where the call sits (file, function, module, line and
 * column), optional source context and local variables, and whether the frame belongs to the
 * application. from sets the location, chained setters add the rest, and the list and map setters
 * keep immutable copies. Numeric and boolean fields are boxed, so an unset value stays null and
 * Gson can leave it out.
 */
package com.obdaro.sentry.data;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;
import java.util.Map;

@SuppressWarnings({"unused", "UnusedReturnValue", "WeakerAccess"})
public class StackFrame {
    @Expose
    String filename;
    @Expose
    String function;
    @Expose
    String module;
    // Line numbers from Java stack trace elements are passed through unchanged, including the
    // negative values Java uses when a line is unknown or the method is native.
    @Expose
    @SerializedName("lineno")
    Integer lineNumber;
    @Expose
    @SerializedName("colno")
    Integer columnNumber;
    @Expose
    @SerializedName("abs_path")
    String absolutePath;
    @Expose
    @SerializedName("context_line")
    String contextLine;
    @Expose
    @SerializedName("pre_context")
    List<String> preContext;
    @Expose
    @SerializedName("post_context")
    List<String> postContext;
    // calculateFingerprint reads this through auto-unboxing, so every frame in an exception must
    // have it set.
    @Expose
    @SerializedName("in_app")
    Boolean inApp;
    @Expose
    Map<String, String> vars;

    public static StackFrame from(String filename, String function, String module) {
        StackFrame sf = new StackFrame();
        sf.filename = filename;
        sf.function = function;
        sf.module = module;
        return sf;
    }

    public String getFilename() {
        return filename;
    }

    public String getFunction() {
        return function;
    }

    public String getModule() {
        return module;
    }

    public Integer getLineNumber() {
        return lineNumber;
    }

    public Integer getColumnNumber() {
        return columnNumber;
    }

    public String getAbsolutePath() {
        return absolutePath;
    }

    public String getContextLine() {
        return contextLine;
    }

    public List<String> getPreContext() {
        return preContext;
    }

    public List<String> getPostContext() {
        return postContext;
    }

    public Boolean getInApp() {
        return inApp;
    }
    public Map<String, String> getVars() {
        return vars;
    }

    // Takes a primitive int, so once a line is set this setter cannot reset it to null.
    public StackFrame lineNumber(int lineNumber) {
        this.lineNumber = lineNumber;
        return this;
    }

    public StackFrame columnNumber(int columnNumber) {
        this.columnNumber = columnNumber;
        return this;
    }

    public StackFrame absolutePath(String absolutePath) {
        this.absolutePath = absolutePath;
        return this;
    }

    public StackFrame contextLine(String contextLine) {
        this.contextLine = contextLine;
        return this;
    }

    // copyOf rejects a null list or null elements with NullPointerException.
    public StackFrame preContext(List<String> preContext) {
        this.preContext = ImmutableList.copyOf(preContext);
        return this;
    }

    public StackFrame postContext(List<String> postContext) {
        this.postContext = ImmutableList.copyOf(postContext);
        return this;
    }

    public StackFrame inApp(boolean inApp) {
        this.inApp = inApp;
        return this;
    }

    public StackFrame vars(Map<String, String> vars) {
        this.vars = ImmutableMap.copyOf(vars);
        return this;
    }

    @Override
    public String toString() {
        // Renders like a Java trace line, for example com.app.Main.run(Main.java:42); %d prints
        // null when no line was set.
        return String.format("%s.%s(%s:%d)", module, function, filename, lineNumber);
    }
}
