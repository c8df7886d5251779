/*
 * Shows the paywall login screen. It picks a login fragment matching the session paywall's
 * authentication service type, then turns the authorization results that fragment reports into
 * recorded events, error dialogs or finishing the activity. onCreate must run first, since it sets
 * the paywall field that the service getters and result handlers use and loads optional login
 * resources for error text. onResume and onPause track whether the activity is in the foreground,
 * and error dialogs appear only while it is.
 */
package com.obdaro.android.mln.articles.paywall;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBar;
import android.view.WindowManager;

import com.obdaro.android.mln.BuildConfig;
import com.obdaro.android.mln.R;
import com.obdaro.android.mln.application.ExpirableActivity;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.mln.articles.paywall.config.LoginResources;
import com.obdaro.android.mln.articles.paywall.config.PaywallResources;
import com.obdaro.android.mln.articles.paywall.logins.BasicAuthLoginFragment;
import com.obdaro.android.mln.articles.paywall.logins.TokenAuthLoginFragment;
import com.obdaro.android.mln.session.MLNSession;
import com.obdaro.android.mln.session.events.generic.PaywallEvent;
import com.obdaro.mlndata.utils.RxDataUtils;
import com.obdaro.paywall.AuthenticationService;
import com.obdaro.paywall.FailSafePaywall;
import com.obdaro.paywall.Paywall;
import com.obdaro.paywall.PaywallAuthorization;
import com.obdaro.paywall.auth.BasicAuthenticationService;
import com.obdaro.paywall.auth.TokenAuthenticationService;
import com.obdaro.time.Clock;
import com.google.common.base.Optional;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import timber.log.Timber;

public class PaywallLoginActivity extends ExpirableActivity implements BasicAuthLoginFragment.Host, TokenAuthLoginFragment.Host {

    private Paywall paywall;
    /**
     * True between onResume and onPause; both error dialogs check it and show nothing otherwise.
     */
    private Boolean isRunning = false;
    /**
     * Stays null when no paywall text configuration is stored; the authorization error dialog then
     * falls back to string resources.
     */
    @Nullable
    private LoginResources loginResources = null;

    public static Intent newIntent(final Context context) {
        return new Intent(context, PaywallLoginActivity.class);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // An activity that is already finishing or expiring skips the layout, the login fragment
        // and the PROMPTED event, and leaves paywall unset.
        if (isFinishing() || isExpiring()) {
            return;
        }

        setContentView(R.layout.activity_paywall_login);

        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle("WEXA");
            actionBar.hide();
        }

        // determine authentication type and present fragment here.
        // Create a login fragment and present it.

        final MLNSession session = MLNSession.getExistingInstance(this);
        paywall = session.getPaywall();
        // The service getters and result handlers below dereference paywall, so a session without
        // one stops here.
        if (paywall == null) {
            throw new IllegalStateException("Unable to run PaywallLoginActivity without a paywall to log into");
        }

        final Optional<PaywallResources> paywallResources = MobileLocalNews.getSettingRetriever().getSettingForKey("PAYWALL_TEXT_CONFIG_OBJECT", RxDataUtils.mapJsonFromString(PaywallResources.class));
        if (paywallResources.isPresent()) {
            loginResources = paywallResources.get().getLoginResources();
        }

        final AuthenticationService.ProcessType type = paywall.getAuthenticationService().getType();
        final Fragment loginFragment;
        // The fragment type follows the service type, which is what keeps the casts in
        // getBasicAuthService and getTokenAuthService valid for the fragment that calls them.
        switch (type) {
            case BASIC:
                loginFragment = BasicAuthLoginFragment.newInstance(isInShortMode());
                break;
            case TOKEN:
                loginFragment = TokenAuthLoginFragment.newInstance();
                break;
            default:
                // Any other process type ends activity creation with an exception.
                throw new IllegalStateException("Unable to support authentication service of type 2130969114");
        }

        final FragmentManager fragmentManager = getSupportFragmentManager();
        fragmentManager.beginTransaction().replace(R.id.paywall_root_view, loginFragment).commit();

        // record login prompted event here
        sendPaywallLoginEvent(PaywallEvent.Status.PROMPTED);
    }

    /**
     * Stamps the event with the application clock and records it on the current session. PROMPTED
     * is recorded once per created activity; SUCCESS and FAILURE come from the result handlers.
     */
    private void sendPaywallLoginEvent(final PaywallEvent.Status status) {
        final Clock clock = MobileLocalNews.getClock();
        final MLNSession session = MLNSession.getExistingInstance(this);
        final PaywallEvent event = new PaywallEvent(clock.timestamp(), status);
        session.recordEvent(event);
    }

    @Override
    protected void onResume() {
        super.onResume();
        isRunning = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        isRunning = false;
    }

    @Override
    public void setActionBarVisible(final boolean shown) {
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            if (shown) {
                actionBar.show();
            } else {
                actionBar.hide();
            }
        }
    }

    @NotNull
    @Override
    public BasicAuthenticationService getBasicAuthService() {
        // Valid only when the service type is BASIC; any other service type makes this cast throw
        // ClassCastException.
        return (BasicAuthenticationService) paywall.getAuthenticationService();
    }

    @NotNull
    @Override
    public TokenAuthenticationService getTokenAuthService() {
        return (TokenAuthenticationService) paywall.getAuthenticationService();
    }

    @Override
    public void onPaywallAuthorization(@NotNull final PaywallAuthorization auth) {
        // AUTHORIZED records SUCCESS and closes. UNAUTHORIZED shows the credential error, records
        // no event and leaves the activity open until the dialog is confirmed. Any other status
        // records FAILURE, then in test builds shows the service message, and otherwise switches a
        // FailSafePaywall into fail-through mode before closing.
        switch (auth.getStatus()) {
            case AUTHORIZED:
                Timber.i("User successfully authenticated and was authorized to paywall content");
                sendPaywallLoginEvent(PaywallEvent.Status.SUCCESS);
                finish();
                break;
            case UNAUTHORIZED:
                Timber.i("User is not authorized to paywall content");
                displayAuthorizationError();
                break;
            default:
                Timber.w("Authorization returned error %s", auth.getMessage());
                sendPaywallLoginEvent(PaywallEvent.Status.FAILURE);
                if (BuildConfig.TEST_MODE) {
                    displayServiceError(auth.getMessage());
                } else {
                    if (paywall instanceof FailSafePaywall) {
                        ((FailSafePaywall) paywall).triggerFailThroughMode();
                    }
                    finish();
                }
                break;
        }
    }

    @Override
    public void onPaywallError(@NotNull final Throwable error) {
        // Unlike the error branch above, a thrown error never triggers fail-through mode; outside
        // test builds the activity just closes.
        Timber.w(error, "Error while attempting to authorize user");
        sendPaywallLoginEvent(PaywallEvent.Status.FAILURE);
        if (BuildConfig.TEST_MODE) {
            displayServiceError(error.getMessage());
        } else {
            finish();
        }
    }

    private boolean isInShortMode() {
        final WindowManager manager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        final Point sizePoint = new Point();
        manager.getDefaultDisplay().getSize(sizePoint);
        // getDimension also returns pixels, so both sides of the comparison use the same unit.
        return sizePoint.y < getResources().getDimension(R.dimen.paywall_login_min_screen_height);
    }

    private void displayAuthorizationError() {
        // When paused, no dialog appears and nothing calls finish, so the activity stays on the
        // login screen.
        if (isRunning) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(this);
            final String dialogTitle;
            final String message;
            // Title and message come together from the configured resources or together from
            // string resources, never mixed.
            if (loginResources != null) {
                dialogTitle = loginResources.getErrorTitle();
                message = loginResources.getErrorDescription();
            } else {
                dialogTitle = getResources().getString(R.string.paywall_login_dialog_title);
                message = getString(R.string.paywall_login_fail);
            }
            builder
                    .setMessage(message)
                    .setTitle(dialogTitle)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, final int which) {
                            finish();
                        }
                    });
            builder.show();
        }
    }

    private void displayServiceError(final @Nullable String message) {
        if (isRunning) {
            String serviceErrorMsg = getString(R.string.paywall_error_text);
            // A null message leaves just the generic error text; otherwise the formatted detail is
            // appended after a space.
            if (message != null) {
                serviceErrorMsg += (" " + getString(R.string.paywall_error_auth_message, message));
            }
            // Not cancelable, so the OK button, which finishes the activity, is the only way to
            // dismiss it. The authorization dialog keeps the default and can be dismissed without
            // finishing.
            final AlertDialog alertDialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.paywall_error_title)
                    .setCancelable(false)
                    .setMessage(serviceErrorMsg)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, final int which) {
                            finish();
                        }
                    })
                    .create();
            alertDialog.show();
        }
    }
}
