/*
 * Holds one Sentry event payload as a Gson bean. createEvent fills in the id, timestamp, level,
 * logger and platform, and chained setters then add the optional parts before the event is stored
 * or sent. Each field carries @Expose, so a Gson that skips unexposed fields still writes all of
 * them, using the SerializedName keys where given. The map and list setters store immutable
 * copies, and the add methods rebuild the whole map on each call, so a map returned by a getter
 * never changes afterwards.
 */
package com.obdaro.sentry.data;

import com.obdaro.sentry.Sentry;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

@SuppressWarnings({"WeakerAccess", "unused"})
public class SentryEvent {
    // Sentry reads this fingerprint entry as its own default grouping, so it can be mixed with
    // custom entries in the fingerprint list.
    public static final String FINGERPRINT_DEFAULT = "{{ default }}";
    public static final String PLATFORM = "java";
    // Every event names the Sentry class's canonical name as its logger.
    public static final String LOGGER_NAME = Sentry.class.getCanonicalName();

    // createEvent lowercases the constant's name, so ERROR is sent as "error".
    public enum Level {
        FATAL, ERROR, WARNING, INFO, DEBUG
    }

    // Thirty-two hex digits, because createEvent strips the four dashes from a random UUID string.
    @Expose
    @SerializedName("event_id")
    String eventId;
    @Expose
    String message;
    // Written by createEvent as yyyy-MM-dd'T'HH:mm:ss in UTC, with no zone suffix.
    @Expose
    String timestamp;
    @Expose
    String level;
    @Expose
    String logger;
    @Expose
    String platform;
    @Expose
    String culprit;
    @Expose
    @SerializedName("server_name")
    String serverName;
    @Expose
    String release;
    @Expose
    Map<String, String> tags;
    @Expose
    Map<String, String> modules;
    @Expose
    Map<String, Object> extra;
    @Expose
    List<String> fingerprint;
    @Expose
    @SerializedName("exception")
    SentryException exception;
    @Expose
    @SerializedName("user")
    SentryUser user;

    public String getEventId() {
        return eventId;
    }
    public String getMessage() {
        return message;
    }
    public String getTimestamp() {
        return timestamp;
    }
    public String getLevel() {
        return level;
    }
    public String getLogger() {
        return logger;
    }
    public String getPlatform() {
        return platform;
    }
    public String getCulprit() {
        return culprit;
    }
    public String getServerName() {
        return serverName;
    }
    public String getRelease() {
        return release;
    }
    public Map<String, String> getTags() {
        return tags;
    }
    public Map<String, String> getModules() {
        return modules;
    }
    public Map<String, Object> getExtra() {
        return extra;
    }
    public List<String> getFingerprint() {
        return fingerprint;
    }
    public SentryException getException() {
        return exception;
    }
    public SentryUser getUser() { return user; }

    /**
     * Create the base event
     *
     * @param level   the level, logging or error
     * @param message   base error message
     * @return   sentry event
     */
    public static SentryEvent createEvent(Level level, String message) {
        // SimpleDateFormat is not thread-safe, so a fresh one is built on each call instead of
        // being shared.
        SimpleDateFormat tsFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        tsFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

        SentryEvent event = new SentryEvent();
        event.eventId = UUID.randomUUID().toString().replace("-", "");
        event.message = message;
        event.timestamp = tsFormat.format(new Date());
        // Locale.ROOT keeps the result stable under any default locale; under a Turkish locale,
        // for example, INFO would otherwise lowercase with a dotless i.
        event.level = level.toString().toLowerCase(Locale.ROOT);
        event.logger = LOGGER_NAME;
        event.platform = PLATFORM;

        return event;
    }

    public SentryEvent culprit(String culprit) {
        this.culprit = culprit;
        return this;
    }

    public SentryEvent serverName(String serverName) {
        this.serverName = serverName;
        return this;
    }

    public SentryEvent release(String release) {
        this.release = release;
        return this;
    }

    public SentryEvent tags(Map<String, String> tags) {
        // ImmutableMap.copyOf throws NullPointerException on a null map, key or value, and the
        // copy keeps the caller's later edits out of the event.
        this.tags = ImmutableMap.copyOf(tags);
        return this;
    }
    // Returns an immutable snapshot of the tags, or null when none were set, and leaves the event
    // with no tags; clearModules and clearExtra below follow the same pattern.
    public Map<String, String> clearTags () {
        Map<String, String> saved = null;
        if(tags != null) {
            saved = ImmutableMap.copyOf(tags);
        }
        tags = null;
        return saved;
    }
    // Copies the current tags into a new HashMap, adds or overwrites the name, then freezes the
    // result again, so an existing name is replaced rather than duplicated.
    public SentryEvent addTag(String name, String value) {
        Map<String, String> newMap = new HashMap<>();
        if (tags != null) {
            newMap.putAll(tags);
        }
        newMap.put(name, value);
        tags = ImmutableMap.copyOf(newMap);
        return this;
    }

    public SentryEvent modules(Map<String, String> modules) {
        this.modules = ImmutableMap.copyOf(modules);
        return this;
    }
    public Map<String, String> clearModules () {
        Map<String, String> saved = null;
        if(modules != null) {
            saved = ImmutableMap.copyOf(modules);
        }
        modules = null;
        return saved;
    }
    public SentryEvent addModule(String module, String version) {
        Map<String, String> newMap = new HashMap<>();
        if(modules != null) {
            newMap.putAll(modules);
        }

        newMap.put(module, version);
        modules = ImmutableMap.copyOf(newMap);

        return this;
    }

    public SentryEvent extra(Map<String, Object> extra) {
        this.extra = ImmutableMap.copyOf(extra);
        return this;
    }
    public Map<String, Object> clearExtra() {
        Map<String, Object> saved = null;
        if(extra != null) {
            saved = ImmutableMap.copyOf(extra);
        }
        extra = null;
        return saved;
    }
    public SentryEvent addExtra(String key, Object value) {
        Map<String, Object> copy = new HashMap<>();
        if(extra != null) {
            copy.putAll(extra);
        }
        copy.put(key, value);
        extra = ImmutableMap.copyOf(copy);
        return this;
    }

    // Merges every entry of extras over the current ones, so on a shared key the new value wins.
    public SentryEvent addAllExtras(Map<String, Object> extras) {
        Map<String, Object> copy = new HashMap<>();
        if(extra != null) {
            copy.putAll(extra);
        }
        copy.putAll(extras);
        extra = ImmutableMap.copyOf(copy);
        return this;
    }

    // The varargs form only wraps the array, so both overloads end in the same immutable list and
    // reject null entries.
    public SentryEvent fingerprint(String... fingerprint) {
        return fingerprint(ImmutableList.copyOf(fingerprint));
    }
    public SentryEvent fingerprint(Iterable<String> fingerprint) {
        this.fingerprint = ImmutableList.copyOf(fingerprint);
        return this;
    }

    public SentryEvent exception( SentryException exception) {
        this.exception = exception;
        return this;
    }

    public SentryEvent user( SentryUser user ) {
        this.user = user;
        return this;
    }

}
