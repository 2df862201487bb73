/*
 * Lets shared application code open a URL by passing it to the context's external link helper.
 */
package com.solrivia.mobile.js

import android.content.Context
import com.solrivia.mobile.js.modules.ApplicationBase
import com.solrivia.mobile.ktx.openExternalLink

class AndroidApplication(
    private val context: Context
) : ApplicationBase() {

    override fun openUrl(url: String) {
        context.openExternalLink(url)
    }

}
