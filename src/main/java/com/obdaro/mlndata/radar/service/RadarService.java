/*
 * Declares fetching the frame sequence of one radar layer as an Observable.
 */
package com.obdaro.mlndata.radar.service;

import com.obdaro.mlndata.radar.layer.RadarLayerSequence;

import rx.Observable;

public interface RadarService {
    Observable<RadarLayerSequence> getRadarSequence(RadarLayer layer);
}
