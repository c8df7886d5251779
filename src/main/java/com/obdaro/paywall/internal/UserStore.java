/*
 * Keeps one paywall user as text in a single file, and subclasses supply the JSON conversion both
 * ways. A read checks the stored grant time against a clock and a validity window in days. A write
 * overwrites the file, and each I/O failure is logged and swallowed rather than thrown.
 */
package com.obdaro.paywall.internal;

import com.obdaro.paywall.AuthData;
import com.obdaro.paywall.PaywallUser;
import com.obdaro.time.Clock;
import com.google.common.base.Optional;
import com.google.common.io.Files;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import timber.log.Timber;

/**
 * Keeps the signed-in user in a file. A user whose sign-in is older than the login's valid duration is not active.
 */
public abstract class UserStore {
    private final File storage;

    protected UserStore(final File storage) {
        this.storage = storage;
    }

    public abstract String converUserToJson(PaywallUser user);

    public abstract PaywallUser converUserFromJson(String userJson);

    public Optional<PaywallUser> getActiveUser(final Clock clock, final int validDays) {
        if (!storage.isFile()) {
            return Optional.absent();
        }
        try {
            final PaywallUser user = converUserFromJson(Files.asCharSource(storage, StandardCharsets.UTF_8).read());
            final AuthData authData = user == null ? null : user.getAuthData();
            // The age test is strict, so a user exactly validDays old still counts. With validDays
            // 30, for example, a grant that is 30 days and 1 ms old is rejected.
            if (authData == null || !authData.isAuthorized()
                    || clock.timestamp() - authData.getAuthorizedAt() > TimeUnit.DAYS.toMillis(validDays)) {
                return Optional.absent();
            }
            return Optional.of(user);
        } catch (IOException | RuntimeException e) {
            Timber.w(e, "Unable to read the paywall user");
            return Optional.absent();
        }
    }

    public void setActiveUser(final PaywallUser user) {
        try {
            Files.createParentDirs(storage);
            Files.asCharSink(storage, StandardCharsets.UTF_8).write(converUserToJson(user));
        } catch (IOException e) {
            Timber.w(e, "Unable to store the paywall user");
        }
    }

    public void removeUser() {
        if (storage.exists() && !storage.delete()) {
            Timber.w("Unable to remove the paywall user");
        }
    }
}
