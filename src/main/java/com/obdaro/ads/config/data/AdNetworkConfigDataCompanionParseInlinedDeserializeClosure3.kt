package com.obdaro.ads.config.data

import com.google.gson.reflect.TypeToken

class AdNetworkConfigDataCompanionParseInlinedDeserializeClosure3 internal constructor() : TypeToken<AdNetworkConfigData.MlnAdNetworkConfigData>()
