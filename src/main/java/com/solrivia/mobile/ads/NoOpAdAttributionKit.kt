/*
 * Implements AdAttributionKit with empty methods, so view and tap calls are accepted and ignored.
 */
package com.solrivia.mobile.ads

import com.solrivia.mobile.ads.scene.BidExtAak
import com.solrivia.mobile.js.modules.AdAttributionKit

class NoOpAdAttributionKit : AdAttributionKit {
    override fun beginView(params: BidExtAak) {
    }

    override fun handleTap(params: BidExtAak) {
    }

    override fun endView() {
    }
}
