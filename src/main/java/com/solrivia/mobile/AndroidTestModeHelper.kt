/*
 * Reports test mode as true whenever a TestMode class can be loaded, and otherwise returns the
 * caller's fallback, which may be null.
 */
package com.solrivia.mobile

class AndroidTestModeHelper : TestModeHelper {

    /**
     * The class lookup runs once and the result is cached for the life of the instance.
     */
    private val testModeClassPresent: Boolean by lazy {
        try {
            Class.forName("com.solrivia.mobile.TestMode")
            true
        } catch (_: ClassNotFoundException) {
            false
        }
    }

    override fun isTestMode(fallback: Boolean?): Boolean? {
        return if (testModeClassPresent) true else fallback
    }

}
