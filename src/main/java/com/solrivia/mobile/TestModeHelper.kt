/*
 * Declares a test-mode query that takes a nullable fallback and may return null.
 */
package com.solrivia.mobile

interface TestModeHelper {
    fun isTestMode(fallback: Boolean?): Boolean?
}
