/*
 * Contract for acting on a click URL with an optional click-browser setting; the aak and skadn
 * extensions default to null.
 */
package com.solrivia.mobile

import com.solrivia.mobile.ads.scene.BidExtAak
import com.solrivia.mobile.ads.scene.BidExtClickBrowser
import com.solrivia.mobile.ads.scene.BidExtSkadn

interface ClickManager {
    fun processClick(
        url: String?,
        clickBrowser: BidExtClickBrowser?,
        aak: BidExtAak? = null,
        skadn: BidExtSkadn? = null
    )
}
