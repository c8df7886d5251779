package com.obdaro.android.mln.application;

import android.app.Activity;
import android.content.Intent;

import com.obdaro.android.mln.app.onboarding.OnboardingActivity;
import com.google.common.base.Optional;

/**
 * The prompts shown over the front page: onboarding while push, weather alerts or location were
 * never asked for.
 */
public final class UserPopups {
    private UserPopups() {
    }

    public static void launchUserPopups(final Activity activity) {
        final Optional<Intent> onboarding = OnboardingActivity.newIntent(activity);
        if (onboarding.isPresent()) {
            activity.startActivity(onboarding.get());
        }
    }
}
