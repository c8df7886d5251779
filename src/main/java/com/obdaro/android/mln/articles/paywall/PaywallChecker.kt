/*
 * Declares a single paywall check for a given id.
 */
package com.obdaro.android.mln.articles.paywall

interface PaywallChecker {
    fun checkPaywall(id: String)
}
