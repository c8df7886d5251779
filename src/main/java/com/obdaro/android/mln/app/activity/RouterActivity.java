/*
 * Routes each launch of the app through a short-lived activity that reads extras written by its
 * nested builder, decides whether to quit, resume or navigate, and finishes itself at the end of
 * onCreate. Callers build the start intent with IntentBuilder, which stamps it with a creation
 * timestamp and task flags, and can add a URI, title, push type and app-id reset request. onCreate
 * compares that timestamp with the one kept in saved instance state, so a recreated activity does
 * not route the same intent twice. Routing builds a navigation stack from the URI, tags its last
 * intent with the launch title as a reason, launches it, and then updates the unread push titles
 * for the push type.
 */
package com.obdaro.android.mln.app.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;

import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.mln.application.Persistence;
import com.obdaro.android.mln.content.data.PushType;
import com.obdaro.android.mln.content.navigation.MlnUriIntents;
import com.obdaro.android.mln.push.MLNPushNotification;
import com.obdaro.android.mln.session.MLNSession;
import com.obdaro.mlndata.uri.MlnUri;

import java.util.List;

import timber.log.Timber;

public class RouterActivity extends AppCompatActivity {
    public static final String TAG = RouterActivity.class.getSimpleName();

    /**
     * The keys are private and prefixed with the simple class name, so they are written only by
     * IntentBuilder and newQuitIntent, read only in onCreate, and do not collide with other extras
     * on the same intent.
     */
    private static final String EXTRA_LAUNCH_URI = TAG + ".EXTRA_LAUNCH_URI";
    private static final String EXTRA_INTENT_TIMESTAMP = TAG + ".EXTRA_INTENT_TIMESTAMP";
    private static final String EXTRA_LAUNCH_TITLE = TAG + ".EXTRA_LAUNCH_TITLE";
    private static final String EXTRA_RESET_APP_ID = TAG + ".EXTRA_RESET_APPID";
    private static final String EXTRA_QUIT_APP = TAG + ".EXTRA_QUIT_APP";
    /**
     * Special extra to add a 'reason' to the intent so that later we know what prompted the app to launch.
     */
    private static final String EXTRA_OPEN_REASON = TAG + ".EXTRA_OPEN_REASON";
    private static final String EXTRA_PUSH_TYPE = TAG + ".EXTRA_PUSH_TYPE";
    /**
     * Saved state to keep track of the last router that has been dispatched.  When we get a router intent, we only
     * route if we have never routed this time before.
     */
    private static final String SS_LAST_OPEN_LAUNCH_TIME = TAG + ".SS_LAST_OPEN_LAUNCH_TIME";

    /**
     * The timestamp of the intent this instance acted on, saved in onSaveInstanceState. -1 means
     * none, and a -1 value is never treated as already handled.
     */
    private long lastOpenedLaunchTime = -1;

    public static Intent newQuitIntent(Context context) {
        // resumeApp(false) clears the task. The quit flag then makes onCreate skip routing and
        // simply finish, so nothing is launched after the clear.
        Intent intent = new IntentBuilder(MobileLocalNews.getClock().timestamp()) //
                .resumeApp(false).createIntent(context);
        intent.putExtra(EXTRA_QUIT_APP, true);
        Timber.d("Created quit app intent");
        return intent;
    }

    @Nullable
    public static String getLaunchReason(Intent intent) {
        // Returns the reason that addLaunchReason put on the last intent of a routed stack, or
        // null when that intent was not tagged, for example when no URI was routed.
        return intent.getStringExtra(EXTRA_OPEN_REASON);
    }

    /**
     * Besides tagging the intent, this tells the session that the next launch has a reason. It is
     * called only from doRouting, and only when a launch URI is present.
     */
    private void addLaunchReason(Intent intent, String reason) {
        intent.putExtra(EXTRA_OPEN_REASON, reason);
        MLNSession.recordNextLaunchReason();
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        // Persisting the handled timestamp lets a recreated instance, which receives the same
        // getIntent(), recognise the intent as already routed.
        state.putLong(SS_LAST_OPEN_LAUNCH_TIME, lastOpenedLaunchTime);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Timber.d("Received RouterActivity Intent");
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        Bundle intentExtras = intent.getExtras();

        // Missing extras and a missing timestamp both leave this at -1.
        long intentTS = -1;
        if (null != intentExtras) {
            intentTS = intentExtras.getLong(EXTRA_INTENT_TIMESTAMP, -1);
        }

        long ssLastLaunchTime = -1;
        if (null != savedInstanceState) {
            ssLastLaunchTime = savedInstanceState.getLong(SS_LAST_OPEN_LAUNCH_TIME, -1);
        }

        // Example: an intent stamped 1000 is routed once, and the activity is recreated with 1000
        // saved. The extras are dropped, so quit, URI and reset all stay unset. The -1 guard keeps
        // two unstamped launches from matching each other.
        if (ssLastLaunchTime > -1 && ssLastLaunchTime == intentTS) {
            // Always using the intent extras would mean loading the open URI again on every recreation
            Timber.i("Throwing away Intent Extras because timestamp matches");
            intentExtras = null;
        } else {
            // Only a newly handled timestamp is recorded here.
            lastOpenedLaunchTime = intentTS;
        }

        boolean quitApp = false;
        boolean resetAppId = false;
        String launchTitle = null;
        MlnUri launchUri = null;
        PushType pushType = null;

        if (null != intentExtras) {
            quitApp = intentExtras.getBoolean(EXTRA_QUIT_APP, false);
            resetAppId = intentExtras.getBoolean(EXTRA_RESET_APP_ID, false);
            // Title, URI and push type are read from the intent itself rather than from
            // intentExtras. Because the reads sit inside this null check, dropping the extras
            // still suppresses them.
            launchTitle = intent.getStringExtra(EXTRA_LAUNCH_TITLE);
            launchUri = (MlnUri) intent.getSerializableExtra(EXTRA_LAUNCH_URI);
            pushType = (PushType) intent.getSerializableExtra(EXTRA_PUSH_TYPE);
        }

        // Quit wins over everything. A bare resume (no URI and the brought-to-front flag set)
        // launches nothing. Every other case, including no extras at all, resets the app id if
        // asked and then routes; a null URI takes whatever stack navStack builds for it.
        if (quitApp) {
            Timber.i("Finishing router without launching anything because we were told to quit.  Intent TS=%s", intentTS);
        } else if (null == launchUri && isIntentResuming(intent)) {
            // If the intent is resuming the app, then we just resume the app.
            Timber.i("Resuming application that is being brought back to the front");
        } else {
            checkResetAppId(resetAppId);
            doRouting(launchUri, launchTitle);

            // After routing a push, its title is removed from the unread list for that push type.
            // The type's summary notification is cleared once no titles remain, and a null list
            // counts as empty.
            if (null != pushType && null != launchTitle) {
                SharedPreferences preferences = MobileLocalNews.getSharedPreferences(this);
                Persistence.removeUnreadPushTitle(preferences, pushType, launchTitle);

                List<String> unreadTitles = Persistence.getUnreadPushTitles(preferences, pushType);
                if (null == unreadTitles || unreadTitles.isEmpty()) {
                    MLNPushNotification.clearSummary(this, pushType);
                }
            }
        }

        // Finishing in every branch keeps the router off the back stack. Any destination
        // activities were launched before this point.
        finish();
    }

    private void checkResetAppId(boolean resetAppId) {
        // The fixed id is written only when a reset was requested and the current id differs, so
        // repeated reset requests do not call setAppId again.
        if (resetAppId && !"2924".equals(MobileLocalNews.getAppId())) {
            Timber.i("Resetting appId as requested");
            MobileLocalNews instance = MobileLocalNews.getInstance(this);
            instance.setAppId("2924");
        }
    }

    private void doRouting(@Nullable MlnUri launchUri, @Nullable String launchTitle) {
        // With a URI, the last intent in this list is treated as the URI's destination and gets
        // the launch reason. The list must then be non-empty, or get(size - 1) throws.
        List<Intent> intents = MlnUriIntents.navStack(this, launchUri);

        if (null != launchUri) {
            Intent uriIntent = intents.get(intents.size() - 1);
            addLaunchReason(uriIntent, launchTitle);
        }
        Timber.i("Launching app with uri %s (reason=%s), stack=%s", launchUri, launchTitle, intents);
        MlnUriIntents.launchIntents(this, intents);
    }

    private boolean isIntentResuming(Intent intent) {
        // The system sets this flag, not IntentBuilder, when this launch brings an existing task
        // forward.
        return (intent.getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0;
    }

    /**
     * A basic intent builder that can allow other intents to add custom URL
     * schemes, titles, etc before we go ahead and return the intent object needed to start the
     * {@link RouterActivity}
     */
    public static class IntentBuilder {
        /**
         * Written into every intent as the timestamp extra. onCreate uses it to detect an
         * already-routed intent, so each distinct launch needs a distinct value.
         */
        private final long intentCreationTime;
        @Nullable
        private MlnUri pushUri = null;
        @Nullable
        private String pushTitle = null;
        @Nullable
        private PushType pushType = null;
        private boolean resetAppId = false;
        private boolean resumeApp = false;

        public IntentBuilder(long intentTS) {
            this.intentCreationTime = intentTS;
        }

        public static IntentBuilder from(IntentBuilder copyFrom) {
            // Copies every field into an independent builder that can be changed without affecting
            // the source; the URI object itself is shared by reference.
            IntentBuilder res = new IntentBuilder(copyFrom.intentCreationTime);
            res.pushUri = copyFrom.pushUri;
            res.pushTitle = copyFrom.pushTitle;
            res.pushType = copyFrom.pushType;
            res.resetAppId = copyFrom.resetAppId;
            res.resumeApp = copyFrom.resumeApp;
            return res;
        }

        /**
         * Add a {@link MlnUri} that will eventually be passed to our {@link RouterActivity}
         * so that we will know what Activity needs to launch
         */
        public IntentBuilder setUri(@NonNull MlnUri uri, @NonNull String title, @Nullable PushType pushType) {
            this.pushUri = uri;
            this.pushTitle = title;
            this.pushType = pushType;
            return this;
        }

        public IntentBuilder resetAppId(boolean reset) {
            this.resetAppId = reset;
            return this;
        }

        /**
         * Note: setting to true doesn't guarantee the app will resume, but setting to false
         * will guarantee that the app will be clean started fresh clearing all activities in the back stack
         */
        public IntentBuilder resumeApp(boolean resume) {
            this.resumeApp = resume;
            return this;
        }

        /**
         * Creates the intent used to start the {@link RouterActivity}
         */
        public Intent createIntent(Context context) {
            Intent routerIntent = new Intent(context, RouterActivity.class);

            final int flags;
            // With false, NEW_TASK combined with CLEAR_TASK and CLEAR_TOP wipes existing
            // activities before the router starts. With true, NEW_TASK alone may bring an existing
            // task forward, which onCreate detects through the brought-to-front flag.
            if (resumeApp == false) {
                Timber.d("createIntent -> will reset the app");

                flags = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK;
            } else {
                Timber.d("createIntent -> app will resume");

                flags = Intent.FLAG_ACTIVITY_NEW_TASK;
            }

            routerIntent.setFlags(flags);

            // The URI and title are added together or not at all, so a URI without a title is
            // dropped. The push type is optional on top of them.
            if (null != pushUri && null != pushTitle) {
                Timber.d("createIntent -> Adding Push Uri to intent %s(%s) uri %s", pushTitle, pushType, pushUri);

                routerIntent.putExtra(EXTRA_LAUNCH_URI, pushUri);
                routerIntent.putExtra(EXTRA_LAUNCH_TITLE, pushTitle);
                if (null != pushType) {
                    routerIntent.putExtra(EXTRA_PUSH_TYPE, pushType);
                }
            }

            // Always added, even for quit and plain launches, so that onCreate can compare it with
            // its saved state.
            routerIntent.putExtra(EXTRA_INTENT_TIMESTAMP, intentCreationTime);

            if (resetAppId) {
                Timber.d("createIntent -> Will reset the app id");
                routerIntent.putExtra(EXTRA_RESET_APP_ID, true);
            }
            return routerIntent;
        }
    }
}
