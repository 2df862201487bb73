/*
 * Converts a Boolean to 1, or to 0 or null when false.
 */
package com.solrivia.ktx

val Boolean.oneOrNull: Int?
    get() = if (this) 1 else null

val Boolean.int: Int
    get() = if (this) 1 else 0
