package com.braviria.internal

import android.content.Context
import android.content.res.Configuration
import android.widget.FrameLayout

/**
 * The view a banner's page lives in; tells the page when the screen turns.
 */
open class BannerAdContainer(context: Context) : FrameLayout(context) {
    internal var viewModel: AdViewState? = null

    /**
     * Posted rather than run here, so the runnable runs after this callback has returned.
     */
    override fun onConfigurationChanged(newConfig: Configuration?) {
        super.onConfigurationChanged(newConfig)
        post(ConfigChangeRunnable(this))
    }
}
