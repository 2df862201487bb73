/*
 * Offers a static process entry point that takes a URL and returns nothing.
 */
package com.solrivia.mobile

class SilentURLProcessor {
    companion object {
        // Intentionally does nothing
        fun process(url: String) {
        }
    }
}
