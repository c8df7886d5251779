package com.obdaro.ads.config.data

import com.google.gson.reflect.TypeToken

/**
 * Captures this nested config data type for Gson; module-internal constructor.
 */
class VastConfigDataTypeToken internal constructor() : TypeToken<AdNetworkConfigData.VastAdNetworkConfigData>()
