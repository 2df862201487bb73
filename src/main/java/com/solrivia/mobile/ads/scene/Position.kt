/*
 * Plain enum of four edges and two center axes, with no serialization annotations.
 */
package com.solrivia.mobile.ads.scene

enum class Position {
    TOP, RIGHT, BOTTOM, LEFT, CENTER_VERTICAL, CENTER_HORIZONTAL
}
