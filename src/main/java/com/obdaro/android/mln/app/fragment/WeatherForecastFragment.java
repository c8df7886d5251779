/*
 * Shows a weather forecast web page whose URL is chosen by a WeatherForecastPresenter. The WebView
 * is built in onCreateView, then onActivityCreated builds the presenter from the weather module's
 * state and service and hands it the channel id from the arguments. Between onResume and onPause
 * the fragment is attached as the presenter's view, which receives displayForecastForUrl and
 * showError. Signals raised by the loaded page come back through the MLNSignalExtension on the web
 * client and are turned into intents for navigation and open requests.
 */
package com.obdaro.android.mln.app.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Toast;

import com.obdaro.android.mln.R;
import com.obdaro.android.mln.app.injection.WeatherModule;
import com.obdaro.android.mln.app.presenter.WeatherForecastPresenter;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.mln.articles.web.extensions.ExtensibleWebClient;
import com.obdaro.android.mln.articles.web.extensions.MLNSignalExtension;
import com.obdaro.android.mln.session.MLNSession;
import com.obdaro.android.mln.session.events.Event;
import com.obdaro.android.mln.web.signals.AppEventSignal;
import com.obdaro.android.mln.web.signals.NavigationSignal;
import com.obdaro.android.mln.web.signals.OpenSignal;
import com.obdaro.android.mln.web.signals.SignalReceiver;
import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.base.Strings;

public class WeatherForecastFragment extends Fragment implements WeatherForecastPresenter.View,
        SignalReceiver {
    private static final String TAG = "WeatherForecastFragment";
    /**
     * Bundle key for the optional channel id, prefixed with TAG.
     */
    private static final String ARG_CHANNEL_ID = TAG + ".ARG_CHANNEL_ID";

    private WebView mWebView;
    private WeatherForecastPresenter mPresenter;

    /**
     * An absent channel id leaves the key out of the bundle, so getString later returns null and
     * setChannelId is never called.
     */
    public static WeatherForecastFragment newInstance(Optional<String> channelId) {
        WeatherForecastFragment fragment = new WeatherForecastFragment();
        Bundle args = new Bundle();
        if (channelId.isPresent()) {
            args.putString(ARG_CHANNEL_ID, channelId.get());
        }
        fragment.setArguments(args);
        return fragment;
    }

    public WeatherForecastFragment() {
        // Required empty public constructor
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_weather_forecast, container, false);
        mWebView = (WebView) v.findViewById(R.id.forecast_webview);
        mWebView.setFocusable(true);
        mWebView.setFocusableInTouchMode(true);
        // JavaScript, DOM storage, database and app cache are enabled so the forecast page's
        // scripts can run and keep data between loads.
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setDomStorageEnabled(true);
        mWebView.getSettings().setDatabaseEnabled(true);
        mWebView.getSettings().setAppCacheEnabled(true);
        mWebView.getSettings().setDisplayZoomControls(false);
        mWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        // The extension is given this fragment as its SignalReceiver, which is how the onXxxSignal
        // methods below get called.
        ExtensibleWebClient client = new ExtensibleWebClient();
        client.addExtension(new MLNSignalExtension(this));
        mWebView.setWebViewClient(client);
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Relies on the argument bundle set by newInstance.
        String channelId = getArguments().getString(ARG_CHANNEL_ID);

        WeatherModule weatherModule = MobileLocalNews.getWeatherModule();
        mPresenter = new WeatherForecastPresenter(
                weatherModule.getState(),
                weatherModule.getService()
        );
        // Both a missing and an empty id skip setChannelId.
        if (!Strings.isNullOrEmpty(channelId)) {
            mPresenter.setChannelId(channelId);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        mWebView.onResume();
        // Attached only while resumed, so presenter callbacks never reach a paused fragment.
        mPresenter.attachView(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        mWebView.onPause();
        mPresenter.detachView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // onCreateView may never have run, leaving mWebView null.
        if (mWebView != null) {
            mWebView.destroy();
        }
    }

    @Override
    public void displayForecastForUrl(String forecastUrl) {
        // Objects.equal tolerates a null original URL, so the first call always loads. Calling
        // again with the URL already shown does nothing, which avoids both a reload and a second
        // page-view event.
        if (!Objects.equal(mWebView.getOriginalUrl(), forecastUrl)) {
            mWebView.loadUrl(forecastUrl);
            // When detached, getActivity is null: the page still loads, but no page-view event is
            // recorded.
            Context context = getActivity();
            if (context != null) {
                MLNSession session = MLNSession.getExistingInstance(context);
                Event event = session.getEventFactory().createWebPageViewedEvent(forecastUrl);
                session.recordEvent(event);
            }
        }
    }

    @Override
    public void showError(String errorMessage) {
        Toast.makeText(getActivity(), errorMessage, Toast.LENGTH_SHORT).show();
    }

// --------------------------- SignalReceiver interface ---------------------------

    @Override
    public void onAppEventSignal(AppEventSignal appEventSignal) {
        // nothing to do
    }

    @Override
    public void onNavigationSignal(NavigationSignal navigationSignal) {
        // Navigation signals are started as activities from the fragment's context, and are
        // dropped when the fragment is detached.
        Context context = getContext();
        if (context != null) {
            Intent intent = navigationSignal.getIntent(context);
            context.startActivity(intent);
        }
    }

    @Override
    public void onOpenSignal(OpenSignal openSignal) {
        Context context = getActivity();
        if (context != null) {
            // No extra values are passed to getIntent; an absent intent means the signal is
            // ignored.
            Optional<Intent> oIntent = openSignal.getIntent(context, null, null, null);
            if (oIntent.isPresent()) {
                openSignal.handleIntent(context, oIntent.get());
            }
        }
    }

    @Override
    public void onReadySignal() {
        // nothing to do
    }
}
