package com.solrivia.mobile.ads

import kotlinx.serialization.Serializable

/**
 * Represents the size of an ad unit in density-independent pixels (dp).
 *
 * This defines the specific creative size required by the ad placement, such as 320x50 for banners
 * or 300x250 for rectangles.
 *
 * @property width The width in dp.
 * @property height The height in dp.
 */
@Serializable
data class AdSize(
    val width: Int,
    val height: Int
) {
    /**
     * Preset sizes; each name reads width x height in dp, so BANNER_300x250 is 300 wide and 250
     * high, matching its constructor arguments.
     */
    companion object {
        val BANNER_320x50 = AdSize(320, 50)
        val BANNER_300x250 = AdSize(300, 250)
        val BANNER_468x60 = AdSize(468, 60)
        val BANNER_320x100 = AdSize(320, 100)
        val BANNER_728x90 = AdSize(728, 90)
        val BANNER_160x600 = AdSize(160, 600)
    }
}
