/*
 * Implements StoreKit with empty bodies, so overlay, product page and impression calls do nothing
 * with their BidExtSkadn parameters.
 */
package com.solrivia.mobile.ads

import com.solrivia.mobile.ads.scene.BidExtSkadn
import com.solrivia.mobile.js.modules.StoreKit

class NoOpStoreKit : StoreKit {
    override fun showOverlay(params: BidExtSkadn) {
    }

    override fun dismissOverlay() {
    }

    override fun showProductPage(params: BidExtSkadn) {
    }

    override fun dismissProductPage() {
    }

    override fun trackImpression(params: BidExtSkadn) {
    }
}
