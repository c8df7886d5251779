package com.obdaro.android.mln.application;

/**
 * A screen that needs the loaded app: {@link #isExpiring()} tells its subclasses that it was sent
 * to the loading screen and is going away, so they skip their own setup.
 */
public abstract class ExpirableActivity extends MLNBaseActivity {

    public boolean isExpiring() {
        return expired;
    }
}
