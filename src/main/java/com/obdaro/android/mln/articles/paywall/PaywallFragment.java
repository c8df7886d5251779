package com.obdaro.android.mln.articles.paywall;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.Spannable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obdaro.android.mln.R;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.mln.articles.paywall.config.PaywallResources;
import com.obdaro.android.mln.articles.paywall.config.PromptResources;
import com.obdaro.android.mln.session.MLNSession;
import com.obdaro.mlndata.SettingRetriever;
import com.obdaro.mlndata.utils.RxDataUtils;
import com.obdaro.paywall.Paywall;
import com.obdaro.paywall.PaywallStatus;
import com.obdaro.paywall.meter.MeterStatus;
import com.google.common.base.Optional;

import timber.log.Timber;

/**
 * The paywall metered view, filled in from the paywall status and the configured paywall resources.
 */
public class PaywallFragment extends Fragment implements PaywallDialogView.Listener, AssistTextUtil.PaywallAssistListener {
    public static final String TAG = PaywallFragment.class.getSimpleName();
    private PaywallDialogView mDialogView;

    public static PaywallFragment newInstance() {
        final Bundle args = new Bundle();
        final PaywallFragment fragment = new PaywallFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Nullable
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_paywall_meter, container, false);

        mDialogView = (PaywallDialogView) view.findViewById(R.id.paywallDialog);
        mDialogView.setListener(this);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // initialize resources for this view
        // respond to paywall pass or fail here.
        final SettingRetriever settings = MobileLocalNews.getSettingRetriever();
        final Optional<PaywallResources> paywallResources =
                settings.getSettingForKey("PAYWALL_TEXT_CONFIG_OBJECT",
                        RxDataUtils.mapJsonFromString(PaywallResources.class)
                );

        final Context context = getActivity();
        final MLNSession session = MLNSession.getExistingInstance(context);
        final Paywall paywall = session.getPaywall();
        final PaywallStatus status = paywall.getStatus();
        final MeterStatus meter = status.getMeterStatus();

        if (status.isPaywallEnabled() && !status.isUserAuthorized() && meter.getCount() >= meter.getLimit() && paywallResources.isPresent()) {
            // this will only load if metered access has been exhausted and the paywall authentication is enabled
            // load local resources
            final PromptResources promptResources = paywallResources.get()
                    .getPromptResources();

            // update view
            mDialogView.setMeterTitle(promptResources.getTitle());
            mDialogView.setMeterDescription(promptResources.getDescription());
            mDialogView.setActionLabel(promptResources.getAction());

            final Resources resources = getResources();
            final Optional<Spannable> spannable = AssistTextUtil.getAssistTextSpan(resources, paywallResources.get(), this);
            mDialogView.setAssistText(spannable);
        } else {
            getListener().onPaywallDismissed(this);
        }
    }

    /**
     * Responds to the click event for responding to a login click action
     *
     * @param view the view that fired the login request
     */
    @Override
    public void onLoginRequested(final PaywallDialogView view) {
        final Context context = getActivity();
        final Intent intent = PaywallLoginActivity.newIntent(context);
        context.startActivity(intent);
    }

    /**
     * The context that owns this fragment must implement this interface
     *
     * @return the host context of this fragment
     */
    private PaywallStatusListener getListener() {
        final Activity activity = getActivity();
        if (! (activity instanceof PaywallStatusListener)) {
            throw new RuntimeException(TAG + " Must be contained by an activity that implements " + PaywallStatusListener.class.getCanonicalName());
        }

        return (PaywallStatusListener) activity;
    }

    @Override
    public void sendEmail(final String emailAddress, final String subject, final Intent defaultIntent) {
        // Send email
        try {
            startActivity(defaultIntent);
        } catch (Exception e) {
            Timber.e("Could not launch email intent!");
        }
    }

    @Override
    public void callPhoneNumber(final String phoneNumber, final Intent defaultIntent) {
        // Dial phone number
        try {
            startActivity(defaultIntent);
        } catch (Exception e) {
            Timber.e("Could not launch dial intent!");
        }
    }

    /**
     * Defines an interface for updating the host when the paywall is dismissed.
     */
    public interface PaywallStatusListener {

        /**
         * Called from resume when the paywall prompt does not need to be shown: the paywall is
         * disabled, the user is authorized, the meter limit has not been reached or no paywall
         * resources are configured.
         *
         * @param fragment the fragment that observed the dismissal.
         */
        void onPaywallDismissed(PaywallFragment fragment);

    }
}
