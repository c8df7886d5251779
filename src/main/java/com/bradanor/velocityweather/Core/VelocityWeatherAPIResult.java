/*
 * Collects tropical cyclone histories and cones in copy-on-write lists that start empty, plus an
 * error field that stays null until set.
 */
package com.bradanor.velocityweather.Core;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

class VelocityWeatherAPIResult {
    List<TropicalCyclone.History> histories;
    List<TropicalCyclone.Cone> cones;
    Throwable error;

    VelocityWeatherAPIResult() {
        histories = new CopyOnWriteArrayList<>();
        cones = new CopyOnWriteArrayList<>();
    }
}
