/*
 * Describes ad network capabilities: each sub-interface builds a typed request for a context id,
 * or returns null when it has none.
 */
package com.obdaro.android.mln.ads.networks

import com.obdaro.ads.config.constants.ContextId

interface AdNetwork {

    interface Stream : AdNetwork {
        fun createStreamRequest(contextId: ContextId): AdRequest.Stream?
    }

    interface Native : AdNetwork {
        fun createNativeRequest(contextId: ContextId): AdRequest.Native?
    }
}
