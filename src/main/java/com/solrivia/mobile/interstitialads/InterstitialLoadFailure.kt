/*
 * Failed outcome of an interstitial load, carrying its error text.
 */
package com.solrivia.mobile.interstitialads

data class InterstitialLoadFailure(val error: String) : InterstitialLoadResult()
