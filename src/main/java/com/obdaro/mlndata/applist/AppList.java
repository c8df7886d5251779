/*
 * Fetches the app list for a tester account with HTTP basic authentication and emits each app
 * described there. The JSON array from the response is parsed with Gson and flattened, so an empty
 * array completes without items.
 */
package com.obdaro.mlndata.applist;

import com.obdaro.mlndata.applist.data.AppDescription;
import com.obdaro.mlndata.network.OkNetwork;
import com.obdaro.mlndata.utils.RxDataUtils;

import java.util.List;

import okhttp3.Credentials;
import okhttp3.Request;

import rx.Observable;
import rx.functions.Func1;

/**
 * The apps a tester account may open, from the app list service (basic authentication).
 */
public final class AppList {
    private static final String APP_LIST_URL = "https://mobile-api.provider.example/applist/android";

    /**
     * Private constructor, so the class is used only through its static method.
     */
    private AppList() {
    }

    public static Observable<AppDescription> getApps(final OkNetwork network, final String username, final String password) {
        // Credentials.basic encodes username and password as a Basic authorization header on every
        // request.
        final Request request = new Request.Builder()
                .url(APP_LIST_URL)
                .header("Authorization", Credentials.basic(username, password))
                .build();
        // Network or parse errors reach the subscriber; nothing here retries them.
        return network.execute(request)
                .compose(RxDataUtils.responseAsType(AppDescription[].class))
                .flatMap(new Func1<AppDescription[], Observable<AppDescription>>() {
                    @Override
                    public Observable<AppDescription> call(final AppDescription[] apps) {
                        return Observable.from(apps);
                    }
                });
    }
}
