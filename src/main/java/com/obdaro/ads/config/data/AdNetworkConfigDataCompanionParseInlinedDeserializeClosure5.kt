package com.obdaro.ads.config.data

import com.google.gson.reflect.TypeToken

class AdNetworkConfigDataCompanionParseInlinedDeserializeClosure5 internal constructor() : TypeToken<AdNetworkConfigData.VastAdNetworkConfigData>()
