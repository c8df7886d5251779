/*
 * Callback for paywall outcomes: an authorization result, or the error raised instead.
 */
package com.obdaro.android.mln.articles.paywall.logins;

import com.obdaro.paywall.PaywallAuthorization;

public interface PaywallHost {

  void onPaywallAuthorization(PaywallAuthorization paywallAuthorization);

  void onPaywallError(Throwable e);

}
