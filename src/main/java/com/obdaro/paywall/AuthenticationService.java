package com.obdaro.paywall;

import com.google.common.base.Optional;

/**
 * A service that signs a subscriber in to the paywall.
 */
public interface AuthenticationService {

    enum ProcessType {
        BASIC,
        TOKEN
    }

    ProcessType getType();

    Optional<PaywallUser> getAuthorizedUser();

    void logout();
}
