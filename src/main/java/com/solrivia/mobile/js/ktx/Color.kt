/*
 * Turns a scene color into an Android ARGB int, or returns null if red, green or blue is missing.
 */
package com.solrivia.mobile.js.ktx

import com.solrivia.mobile.ads.scene.Color

fun Color.toColor(): Int? {
    val r = r ?: return null
    val g = g ?: return null
    val b = b ?: return null
    val a = a ?: 1
    // Channels scaled from 0-255 to 0-1 while alpha is passed as given, so r=255, g=0, b=0 with no
    // alpha gives opaque red.
    return android.graphics.Color.argb(
        a.toFloat(),
        r.toFloat() / 255f,
        g.toFloat() / 255f,
        b.toFloat() / 255f
    )
}
