package com.obdaro.android.mln.app.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.mln.application.Persistence;
import com.obdaro.android.mln.content.data.PushType;
import com.google.common.base.Strings;

import timber.log.Timber;

/**
 * Something to receive and route internal broadcasts.
 */
public class MLNReceiver extends BroadcastReceiver {
    public static final String TAG = MLNReceiver.class.getSimpleName();

    public static final String ACTION_CLEAR_PUSHES = TAG + ".ACTION_CLEAR_PUSHES";
    private static final String EXTRA_PUSH_TYPE = TAG + ".EXTRA_PUSH_TYPE";
    private static final String EXTRA_PUSH_TITLE = TAG + ".EXTRA_PUSH_TITLE";

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Timber.d("Received broadcast with action %s", action);
        if (ACTION_CLEAR_PUSHES.equals(action)) {
            onClearPushes(context, intent);
        } else {
            Timber.w("Recieved unknown broadcast action %s : %s", action, intent);
        }
    }

    private void onClearPushes(Context context, Intent intent) {
        String typeString = intent.getStringExtra(EXTRA_PUSH_TYPE);
        String title = intent.getStringExtra(EXTRA_PUSH_TITLE);
        if (!Strings.isNullOrEmpty(typeString)) {
            SharedPreferences prefs = MobileLocalNews.getSharedPreferences(context);
            PushType type = PushType.parse(typeString);
            if (Strings.isNullOrEmpty(title)) {
                Timber.d("Removing all unread pushes for type %s (title is %s)", typeString, title);
                Persistence.clearUnreadPushTitles(prefs, type);
            } else {
                Timber.d("Removing unread push title for %s (type is %s)", title, typeString);
                Persistence.removeUnreadPushTitle(prefs, type, title);
            }
        } else {
            Timber.w("Received request to clear unread push titles with empty type");
        }
    }

    /**
     * Generates an intent to be processed by the MLNReceiver
     */
    public static Intent clearPushIntent(@NonNull Context context, @NonNull PushType type, @Nullable String title) {
        Intent intent = new Intent(context, MLNReceiver.class);
        intent.setAction(ACTION_CLEAR_PUSHES);
        intent.putExtra(EXTRA_PUSH_TYPE, type.getKey());
        if (!Strings.isNullOrEmpty(title)) {
            intent.putExtra(EXTRA_PUSH_TITLE, title);
        }
        return intent;
    }
}
