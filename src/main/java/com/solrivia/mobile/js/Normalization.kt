/*
 * Numeric normalization helpers: clamping to the unit range, half-up rounding to two decimals, and
 * scaling an integer by a divisor.
 */
package com.solrivia.mobile.js

import java.math.BigDecimal
import java.math.RoundingMode

internal fun clamp01(value: Double?): Double? {
    if (value == null) return null
    // NaN yields null instead of a clamped value.
    if (value.isNaN()) return null
    return when {
        value < 0.0 -> 0.0
        value > 1.0 -> 1.0
        else -> value
    }
}

internal fun round2(value: Double?): Double? {
    if (value == null) return null
    return BigDecimal.valueOf(value)
        .setScale(2, RoundingMode.HALF_UP)
        .toDouble()
}

/**
 * Null counts as 0, so 128 with max 255.0 gives about 0.502.
 */
internal fun from0to255ToUnit(value: Int?, max: Double): Double = (value ?: 0) / max
