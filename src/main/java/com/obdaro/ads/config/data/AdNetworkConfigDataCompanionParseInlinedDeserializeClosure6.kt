package com.obdaro.ads.config.data

import com.google.gson.reflect.TypeToken

class AdNetworkConfigDataCompanionParseInlinedDeserializeClosure6 internal constructor() : TypeToken<AdNetworkConfigData.NativoAdNetworkConfigData>()
