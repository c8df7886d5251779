package com.obdaro.android.mln.web.signals;

/**
 * Receives the signals that a web page sends to the app.
 */
public interface SignalReceiver {
    void onAppEventSignal(AppEventSignal signal);

    void onNavigationSignal(NavigationSignal signal);

    void onOpenSignal(OpenSignal signal);

    void onReadySignal();
}
