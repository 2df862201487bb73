/*
 * Passes the error text to reportBadCreative on the receiving ad, suspending until it returns.
 */
package com.solrivia.mobile.interstitialads

internal suspend fun InterstitialAdBase.reportBadCreativeError(error: String) {
    reportBadCreative(error)
}
