/*
 * Sealed root, so a when over load results can be exhaustive.
 */
package com.solrivia.mobile.interstitialads

sealed class InterstitialLoadResult
