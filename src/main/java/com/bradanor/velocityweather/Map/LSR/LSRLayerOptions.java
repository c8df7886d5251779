/*
 * Options for a storm-report layer, carrying the LocalStormReport list it loads beside the
 * inherited z-index; the list starts empty.
 */
package com.bradanor.velocityweather.Map.LSR;

import com.bradanor.velocityweather.Core.LocalStormReport;
import com.bradanor.velocityweather.Map.LayerOptions;

import java.util.ArrayList;
import java.util.List;

public class LSRLayerOptions extends LayerOptions {

    public List<LocalStormReport> localStormReports = new ArrayList<>();

    /**
     * Stores the list it is given, not a copy.
     */
    public LSRLayerOptions localStormReports(final List<LocalStormReport> reports) {
        localStormReports = reports;
        return this;
    }
}
