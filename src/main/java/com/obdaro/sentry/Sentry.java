package com.obdaro.sentry;

import com.obdaro.sentry.data.SentryEvent;
import com.obdaro.sentry.data.SentryException;
import com.obdaro.sentry.service.SentryEventFactory;
import com.obdaro.sentry.service.SentryEventStore;
import com.obdaro.sentry.service.SentryEventStoreImpl;
import com.obdaro.sentry.service.SentryExceptionFactory;
import com.obdaro.sentry.service.SentryExceptionHandler;
import com.obdaro.sentry.service.SentryNetwork;
import com.google.common.base.Predicate;
import com.google.common.base.Strings;
import com.google.gson.Gson;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.OkHttpClient;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * manually report errors to Sentry at https://sentry.io
 */

public class Sentry {
    private static Sentry INSTANCE;
    @Nullable
    private final SentryNetwork sentryNetwork;
    private final SentryEventStore eventStore;
    private final SentryEventFactory eventFactory;
    private final SentryExceptionHandler exceptionHandler;

    /**
     * One time initialization of the entire reporting system.  Creates a single instance which will be used from
     * here on out.
     * @param init   configuration
     */
    public static void init(Config init) {
        INSTANCE = new Sentry(init);
        INSTANCE.sendSavedEvents();
    }

    /**
     * Finds out whether Sentry has been initialized and is ready and capable of processing errors
     * @return   either Sentry is configured or not
     */
    public static boolean isConfigured() {
        return INSTANCE != null;
    }

    /**
     * Clear the reporter instance
     */
    protected static void clear() {
        INSTANCE = null;
    }

    /**
     * Sets the thread's exception handler.
     *
     * @param thread   the thread to add a handler to
     */
    public static void installUncaughtExceptionHandler(Thread thread) {
        Sentry sentry = getInstance();
        sentry.setExceptionHandler(thread);
    }

    /**
     * Logs an exception to sentry, includes the exception and stack trace
     * @param t  throwable to log
     * @param level   event level
     * @param message   additional message
     */
    public static void logException(@Nullable Throwable t, @NotNull SentryEvent.Level level, @Nullable String message) throws IOException {
        Sentry sentry = getInstance();
        SentryEvent event = sentry.newEvent(t, level, message);

        sentry.storeEvent(event);
    }

    public static void logMessage(@NotNull SentryEvent.Level level, @Nullable String msg) throws IOException {
        logException(null, level, msg);
    }

    /**
     * Creates a Sentry event, but don't send it yet
     * @param t  Throwable, can be null
     * @param level  event severity
     * @param message  event message
     * @return  sentry event
     */
    public static SentryEvent createEvent(@Nullable Throwable t, @NotNull SentryEvent.Level level, @Nullable String message) {
        Sentry sentry = getInstance();
        return sentry.newEvent(t, level, message);
    }

    /**
     * Stores an event to the configured on-disk store: will not be sent to Sentry immediately
     *
     * @param event  the event
     */
    public static void saveEvent(SentryEvent event) throws IOException {
        Sentry sentry = getInstance();
        sentry.storeEvent(event);
    }

    @NotNull
    private static Sentry getInstance() {
        if(INSTANCE == null) {
            throw new IllegalStateException("Sentry must be initialized before use");
        }
        return INSTANCE;
    }

    private Sentry(Config config) {
        Gson gson = config.gson;

        if(gson == null) {
            gson = new Gson();
        }

        if(Strings.isNullOrEmpty(config.dsn)) {
            this.sentryNetwork = null;
        } else {
            OkHttpClient network = config.network;
            if(network == null) {
                network = new OkHttpClient();
            }
            this.sentryNetwork = new SentryNetwork(network, config.dsn);
        }

        this.eventStore = new SentryEventStoreImpl(gson, config.storeLocation);

        this.eventFactory = new SentryEventFactory(
                config.listener,
                config.filter,
                config.parseHooks
        );

        this.exceptionHandler = new SentryExceptionHandler(eventFactory, eventStore);
    }

    private void sendSavedEvents() {
        if(sentryNetwork != null) {
            eventStore.submitEvents(sentryNetwork);
        }
    }

    private void setExceptionHandler(Thread thread) {
        exceptionHandler.installHandler(thread);
    }

    private SentryEvent newEvent(@Nullable Throwable t, SentryEvent.Level level, @Nullable String message) {
        SentryEvent event;
        if(t != null) {
            event = eventFactory.createFromThrowable(t, level, message);
        } else {
            event = eventFactory.createMessage(level, message);
        }

        return event;
    }

    private void storeEvent(SentryEvent event) throws IOException {
        eventStore.storeEvent(event);
    }

    public static class Config {
        // OPTIONAL
        private OkHttpClient network = null;
        private Gson gson = null;
        private Predicate<String> filter = null;
        private OnCaptureListener listener = null;
        private Map<Class<? extends Throwable>, ParseThrowableHook> parseHooks = new HashMap<Class<? extends Throwable>, ParseThrowableHook>();
        @Nullable
        private final String dsn;
        private final File storeLocation;

        private Config(String dsn, File storeLocation) {
            this.dsn = dsn;
            this.storeLocation = storeLocation;
        }

        public static Config create(String dsn, File storeLocation) {
            return new Config(dsn, storeLocation);
        }

        public static Config createStoreOnly(File storeLocation) {
            return new Config(null, storeLocation);
        }

        public Config network(OkHttpClient networkClient) {
            this.network = networkClient;
            return this;
        }

        public Config gson(Gson gson) {
            this.gson = gson;
            return this;
        }

        public Config inAppFilter(Predicate<String> inAppFilter) {
            this.filter = inAppFilter;
            return this;
        }

        public Config captureListener(OnCaptureListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * Register a throwable parse hook, to parse out extra information about Throwables
         * @param classToHook  Throwable type
         * @param hook  parsing class to gather extra information
         * @return  this config
         */
        public Config registerParseHook(Class<? extends Throwable> classToHook, ParseThrowableHook hook) {
            parseHooks.put(classToHook, hook);
            return this;
        }
    }

    /**
     * Implementable interface for classes which can contribute to the Sentry report
     */
    public interface ParseThrowableHook {
        /**
         * Parses out a throwable into a sentry exception
         * @param factory  factory for building sentry exceptions
         * @param t  the throwable being processed
         * @return  the parsed sentry exception
         */
        SentryException parseThrowable(SentryExceptionFactory factory, Throwable t);
    }

    /**
     * Implement listeners for Sentry outgoing events
     */
    public interface OnCaptureListener {

        /**
         * Fires when a Sentry event occurs
         * @param event   outgoing event
         */
        void onEventCapture(SentryEvent event);
    }

}
