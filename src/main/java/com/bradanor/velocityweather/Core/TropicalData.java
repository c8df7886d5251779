/*
 * Collects cyclone histories and cones in copy-on-write lists, whose iterators see a snapshot,
 * plus a Throwable.
 */
package com.bradanor.velocityweather.Core;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

class TropicalData {
    final List<TropicalCyclone.History> histories = new CopyOnWriteArrayList<>();
    final List<TropicalCyclone.Cone> cones = new CopyOnWriteArrayList<>();
    Throwable error;
}
