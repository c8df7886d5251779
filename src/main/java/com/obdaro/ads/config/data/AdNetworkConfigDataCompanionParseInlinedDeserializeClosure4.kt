package com.obdaro.ads.config.data

import com.google.gson.reflect.TypeToken

class AdNetworkConfigDataCompanionParseInlinedDeserializeClosure4 internal constructor() : TypeToken<AdNetworkConfigData.FacebookAdNetworkConfigData>() {}
