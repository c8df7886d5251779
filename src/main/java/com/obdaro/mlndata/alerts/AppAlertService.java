package com.obdaro.mlndata.alerts;

import com.obdaro.mlndata.network.OkNetwork;
import com.obdaro.mlndata.utils.RxDataUtils;
import com.google.common.base.Strings;

import rx.Observable;
import rx.functions.Func1;

/**
 * Reads the live tile alert from the app's LIVE_TILE_URL (a JSON list, the first one counts), or nothing when no URL is set.
 */
public class AppAlertService {
    private final OkNetwork network;
    private final String liveTileUrl;

    public AppAlertService(final OkNetwork network, final String liveTileUrl) {
        this.network = network;
        this.liveTileUrl = liveTileUrl;
    }

    public Observable<LiveTileAlert> getLiveTileAlert() {
        if (Strings.isNullOrEmpty(liveTileUrl)) {
            return Observable.empty();
        }
        return network.getUrl(liveTileUrl)
                .compose(RxDataUtils.responseAsType(LiveTileAlert[].class))
                .flatMap(new Func1<LiveTileAlert[], Observable<LiveTileAlert>>() {
                    @Override
                    public Observable<LiveTileAlert> call(final LiveTileAlert[] alerts) {
                        return Observable.from(alerts).take(1);
                    }
                });
    }
}
