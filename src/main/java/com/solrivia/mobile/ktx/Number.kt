/*
 * Converts dp to pixels as an unrounded Float, and pixels back to dp as a rounded Int, using the
 * context's display metrics.
 */
package com.solrivia.mobile.ktx

import android.content.Context
import android.util.TypedValue
import kotlin.math.roundToInt

fun Number.dpToPx(context: Context): Float {
    return TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_DIP,
        this.toFloat(),
        context.resources.displayMetrics
    )
}

/**
 * For example, 3.0px at density 2.0 gives 1.5, which rounds to 2.
 */
fun Float.pxToDp(context: Context): Int = (this / context.resources.displayMetrics.density).roundToInt()

fun Int.pxToDp(context: Context):Int = (this / context.resources.displayMetrics.density).roundToInt()
