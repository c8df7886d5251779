/*
 * Captures this nested config data type for Gson; module-internal constructor.
 */
package com.obdaro.ads.config.data

import com.google.gson.reflect.TypeToken

class MlnConfigDataTypeToken internal constructor() : TypeToken<AdNetworkConfigData.MlnAdNetworkConfigData>()
