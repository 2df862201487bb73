/*
 * Compares dot-separated numeric version strings part by part and returns a negative, zero or
 * positive result. A part missing on one side is treated as zero, so only a non-zero extra part
 * decides the result. Any part that is not an integer throws NumberFormatException.
 */
package com.solrivia.ktx

/** Compares [a] with [b]; a null [b] counts as older, giving 1. */
@JvmName("compareVersionsWithCurrent")
fun compareVersions(a: String, b: String?): Int = if (b == null) 1 else a.compareVersions(b)

/**
 * Only "" becomes null; a blank string such as " " is kept.
 */
fun String.nullIfEmpty() = takeIf { it.isNotEmpty() }

@Throws(NumberFormatException::class)
fun String.compareVersions(other: String): Int {
    val verA = split('.')
    val verB = other.split('.')
    val maxLen = maxOf(verA.size, verB.size)
    for (i in 0..<maxLen) {
        val componentA = if (i < verA.size) verA[i] else null
        val componentB = if (i < verB.size) verB[i] else null
        if (componentA != null && componentB != null) {
            val comparison = componentA.toInt().compareTo(componentB.toInt())
            if (comparison != 0) return comparison
        } else if (componentA == null && componentB == null) {
            return 0
        } else if (componentA == null && (componentB == null || componentB.toInt() != 0)) {
            return -1
        } else if (componentB == null && (componentA == null || componentA.toInt() != 0)) {
            return 1
        }
    }
    return 0
}
