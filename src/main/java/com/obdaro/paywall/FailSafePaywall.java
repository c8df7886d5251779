package com.obdaro.paywall;

import android.content.SharedPreferences;

import com.obdaro.paywall.meter.MeterPolicy;
import com.obdaro.paywall.meter.MeterStatus;

import java.util.HashSet;
import java.util.Set;

/**
 * A metered paywall over an authentication service. The items a reader has opened are kept in the given
 * preferences; past the policy's limit a new item is denied unless the user is authorized.
 */
public class FailSafePaywall implements Paywall {
    private static final String KEY_VIEWED_ITEMS = "paywall_viewed_items";

    private final PaywallConfig config;
    private final AuthenticationService authenticationService;
    private final SharedPreferences meterStore;

    public FailSafePaywall(final PaywallConfig config, final AuthenticationService authenticationService,
                           final SharedPreferences meterStore) {
        this.config = config;
        this.authenticationService = authenticationService;
        this.meterStore = meterStore;
    }

    /**
     * Called when the authentication service failed: the half-finished sign-in is dropped, so the
     * reader falls back to the meter, which stays in force.
     */
    public void triggerFailThroughMode() {
        authenticationService.logout();
    }

    private boolean isUserAuthorized() {
        return authenticationService.getAuthorizedUser().isPresent();
    }

    private Set<String> viewedItems() {
        return new HashSet<>(meterStore.getStringSet(KEY_VIEWED_ITEMS, new HashSet<String>()));
    }

    private int getLimit() {
        final MeterPolicy policy = config.getPolicy();
        return policy == null ? 0 : policy.getLimit();
    }

    @Override
    public PaywallStatus getStatus() {
        return new PaywallStatus(true, isUserAuthorized(), new MeterStatus(viewedItems().size(), getLimit()));
    }

    @Override
    public PaywallResponse requestItemAccess(final String itemId) {
        if (isUserAuthorized()) {
            return new PaywallResponse(PaywallResponse.Result.ALLOWED_BY_AUTHORIZATION);
        }
        final Set<String> viewed = viewedItems();
        if (viewed.contains(itemId)) {
            return new PaywallResponse(PaywallResponse.Result.ALLOWED_BY_HISTORY);
        }
        if (viewed.size() >= getLimit()) {
            return new PaywallResponse(PaywallResponse.Result.DENIED_BY_METER);
        }
        viewed.add(itemId);
        meterStore.edit().putStringSet(KEY_VIEWED_ITEMS, viewed).apply();
        return new PaywallResponse(PaywallResponse.Result.ALLOWED_BY_METER);
    }

    @Override
    public AuthenticationService getAuthenticationService() {
        return authenticationService;
    }
}
