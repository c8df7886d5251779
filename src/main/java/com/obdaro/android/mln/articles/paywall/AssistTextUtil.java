/*
 * Builds the paywall's support assist text as a styled, clickable span and wires each link to an
 * action that prepares an email or dial intent. getAssistTextSpan reads the assist description and
 * mode from the login resources, then appends one or two highlighted links whose Action0 callbacks
 * are created up front but do their work only when tapped. At tap time the support address or
 * number is read from the paywall resources and handed, with a ready-made Intent, to the
 * PaywallAssistListener, which decides how to launch it.
 */
package com.obdaro.android.mln.articles.paywall;

import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.view.View;

import com.obdaro.android.mln.R;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.mln.articles.paywall.config.LoginResources;
import com.obdaro.android.mln.articles.paywall.config.PaywallResources;
import com.google.common.base.MoreObjects;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;

import rx.functions.Action0;

public class AssistTextUtil {

    /**
     * Returns absent when the mode is 0, so callers can hide the assist area. For mode 3 the text
     * reads "<description>\n<tap to> <email link> or <phone link>". Any other nonzero value
     * matches none of the branches and keeps only the description and tap prompt, still wrapped in
     * a present Optional.
     */
    public static Optional<Spannable> getAssistTextSpan(final Resources resources, final PaywallResources paywallResources, final PaywallAssistListener listener) {
        final LoginResources loginResources = paywallResources.getLoginResources();
        final String assistDescription = loginResources.getAssist();
        // 0 = none, 1 = email, 2 = phone, 3 = email and phone
        final int assistMode = loginResources.getAssistMode();
        final Optional<Spannable> assistSpan;


        if (assistMode == 0) {
            assistSpan = Optional.absent();
        } else {
            final SpannableStringBuilder assistText = new SpannableStringBuilder();
            assistText.append(assistDescription).append('\n');
            assistText.append(resources.getString(R.string.paywall_support_tap_to)).append(' ');

            final String tapEmail = resources.getString(R.string.paywall_support_email_link);
            // Both actions are built whatever the mode; they read the support address or number
            // only when invoked, so a missing value surfaces on tap, not here.
            final Action0 sendEmailAction = getSendSupportEmailAction(resources, paywallResources, listener);
            final String tapPhone = resources.getString(R.string.paywall_support_call_link);
            final Action0 callAction = getDialSupportAction(paywallResources, listener);

            if (assistMode == 3) {
                assistText.append(buildHighlightActionSpan(tapEmail, resources, sendEmailAction))
                        .append(" or ")
                        .append(buildHighlightActionSpan(tapPhone, resources, callAction));
            } else if (assistMode == 2) {
                assistText.append(buildHighlightActionSpan(tapPhone, resources, callAction));
            } else if (assistMode == 1) {
                assistText.append(buildHighlightActionSpan(tapEmail, resources, sendEmailAction));
            }

            assistSpan = Optional.of((Spannable) assistText);
        }

        return assistSpan;
    }

    /**
     * Underline, theme color and click handling all cover the whole string. The
     * exclusive-exclusive flags keep text appended before or after the link, such as " or ", from
     * taking on its styling or click target.
     */
    private static SpannableString buildHighlightActionSpan(final String action, final Resources resources, final Action0 onClick) {
        final SpannableString actionSpan;
        actionSpan = new SpannableString(action);
        actionSpan.setSpan(new UnderlineSpan(), 0, actionSpan.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        actionSpan.setSpan(new ForegroundColorSpan(MobileLocalNews.getAppThemeTinter().getColor()), 0, actionSpan.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        actionSpan.setSpan(new ClickableSpan() {
            @Override
            public void onClick(final View widget) {
                onClick.call();
            }
        }, 0, actionSpan.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return actionSpan;
    }

    private static Action0 getSendSupportEmailAction(final Resources resources, final PaywallResources paywallResources, final PaywallAssistListener listener) {
        return new Action0() {

            @Override
            public void call() {
                sendSupportEmail(resources, paywallResources, listener);
            }
        };
    }

    private static void sendSupportEmail(final Resources resources, final PaywallResources paywallResources, final PaywallAssistListener listener) {
        // A null support email throws here, inside the click handler, before any intent is built.
        final String targetEmail = Preconditions.checkNotNull(paywallResources.getSupportEmail(), "Unable to send support email without a specific address");
        // The configured subject takes priority; the formatted string resource is used only when
        // it is null.
        final String subject = MoreObjects.firstNonNull(paywallResources.getEmailSubject(), resources.getString(R.string.paywall_support_subject, "WEXA"));
        final Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("message/rfc822");
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{targetEmail});
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        // The listener gets the raw address and subject as well as the default intent, so it may
        // build its own intent instead.
        listener.sendEmail(targetEmail, subject, intent);
    }


    private static Action0 getDialSupportAction(final PaywallResources paywallResources, final PaywallAssistListener listener) {
        return new Action0() {

            @Override
            public void call() {
                callSupport(paywallResources, listener);
            }
        };
    }

    private static void callSupport(final PaywallResources paywallResources, final PaywallAssistListener listener) {
        final String targetPhone = Preconditions.checkNotNull(paywallResources.getSupportPhone(), "Unable to send support email without a specific address");
        // ACTION_DIAL with a tel: URI opens the dialer prefilled with the number without placing
        // the call.
        final String uri = "tel:" + targetPhone;
        final Intent intent = new Intent(Intent.ACTION_DIAL);
        intent.setData(Uri.parse(uri));
        listener.callPhoneNumber(targetPhone, intent);
    }

    /**
     * Implemented by the screen hosting the text; each method receives the default intent built
     * here, leaving launching and failure handling to the implementer.
     */
    public interface PaywallAssistListener {

        void sendEmail(String emailAddress, String subject, Intent defaultIntent);

        void callPhoneNumber(String phone, Intent defaultIntent);
    }
}
