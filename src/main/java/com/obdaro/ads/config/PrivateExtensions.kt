/*
 * Copies a map into a new HashMap, skipping entries whose key or value is null.
 */
package com.obdaro.ads.config

import java.util.HashMap

fun <KEY : Any, VALUE : Any> Map<KEY?, VALUE?>.filterNotNull(): Map<KEY, VALUE> =
    HashMap<KEY, VALUE>().apply {
        for ((key, value) in this@filterNotNull) {
            if (key != null && value != null) {
                put(key, value)
            }
        }
    }
