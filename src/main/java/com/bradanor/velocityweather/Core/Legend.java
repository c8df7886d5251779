/*
 * Holds a legend's code and product configuration, plus its entries as integer-string pairs in the
 * order of the list passed in.
 */
package com.bradanor.velocityweather.Core;

import java.util.List;
import android.util.Pair;

public final class Legend {
    public final String code;
    public final String productConfig;
    public final List<Pair<Integer, String>> entries;

    public Legend(String code, String productConfig, List<Pair<Integer, String>> entries) {
        this.code = code;
        this.productConfig = productConfig;
        this.entries = entries;
    }
}
