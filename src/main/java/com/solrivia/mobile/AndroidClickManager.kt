/*
 * Handles an ad click by opening its URL. Unless the bid asks for the NATIVE browser, which
 * includes a null clickBrowser, it first tries an embedded Custom Tab and opens an external link
 * only when that fails. A null url opens nothing, and aak and skadn are not used.
 */
package com.solrivia.mobile

import android.content.Context
import com.solrivia.mobile.ads.scene.BidExtAak
import com.solrivia.mobile.ads.scene.BidExtClickBrowser
import com.solrivia.mobile.ads.scene.BidExtSkadn
import com.solrivia.mobile.ktx.openExternalLink

class AndroidClickManager(
    private val context: Context,
) : ClickManager {

    override fun processClick(
        url: String?,
        clickBrowser: BidExtClickBrowser?,
        aak: BidExtAak?,
        skadn: BidExtSkadn?
    ) {
        if (clickBrowser != BidExtClickBrowser.NATIVE) {
            if (!AndroidEmbeddedURLOpener.openUrl(context, url)) {
                // Reached when the url is null or blank or the Custom Tab launch threw.
                url?.let { context.openExternalLink(it) }
            }
        } else {
            url?.let { context.openExternalLink(it) }
        }
    }

}
