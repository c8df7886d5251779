/*
 * Captures AdNetworkConfigData's nested type for Gson; only this module constructs it.
 */
package com.obdaro.ads.config.data

import com.google.gson.reflect.TypeToken

class FacebookConfigDataTypeToken internal constructor() : TypeToken<AdNetworkConfigData.FacebookAdNetworkConfigData>() {}
