/*
 * Declares the attribution hooks for an ad: start and end a view, and report a tap, using a bid's
 * attribution parameters.
 */
package com.solrivia.mobile.js.modules

import com.solrivia.mobile.ads.scene.BidExtAak

interface AdAttributionKit {
    fun beginView(params: BidExtAak)
    fun handleTap(params: BidExtAak)
    fun endView()
}
