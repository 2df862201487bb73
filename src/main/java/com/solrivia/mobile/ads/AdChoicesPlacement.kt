/*
 * Fixed per-format defaults for placing the ad choices box: an ordered list of Position values, a
 * margin and a box size, in dp.
 */
package com.solrivia.mobile.ads

import com.solrivia.mobile.ads.scene.Position

internal enum class AdChoicesPlacement(
    val defaultPositions: List<Position>,
    val defaultMarginDp: Double,
    val defaultBoxDp: Double,
) {
    BANNER(
        defaultPositions = listOf(Position.BOTTOM, Position.RIGHT),
        defaultMarginDp = 2.0,
        defaultBoxDp = 21.599999999999998
    ),
    /**
     * 20.0 * 1.8 evaluates to a 36.0 dp box.
     */
    INTERSTITIAL(
        defaultPositions = listOf(Position.BOTTOM, Position.LEFT),
        defaultMarginDp = 4.0,
        defaultBoxDp = 20.0 * 1.8
    )
}
