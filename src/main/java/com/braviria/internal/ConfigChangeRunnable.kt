/*
 * Runnable that, while the banner view is attached, re-reads display mode and screen size. Only
 * when either differs from the view model's stored values does it store both and emit one
 * ScreenInfoEvent, and any exception is logged instead of thrown.
 */
package com.braviria.internal

internal class ConfigChangeRunnable(private val adView: BannerAdContainer) : Runnable {
    override fun run() {
        if (adView.isAttachedToWindow) {
            try {
                val orientation = getDisplayMode(adView.resources)
                val screenState = getScreenSize(adView.context)
                if (orientation != adView.viewModel?.displayMode ||
                    screenState != adView.viewModel?.screenSize
                ) {
                    adView.viewModel?.displayMode = orientation
                    adView.viewModel?.screenSize = screenState
                    adView.viewModel?.mutableEvents?.tryEmit(
                        ScreenInfoEvent(orientation, screenState)
                    )
                }
            } catch (e: Exception) {
                AdsLogger.ADS.logError(e, ViewUpdateErrorMessage.msg)
            }
        }
    }
}
