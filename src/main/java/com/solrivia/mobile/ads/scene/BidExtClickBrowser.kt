/*
 * Maps integer codes 0 to 2 onto click-browser modes, with serialization handled by
 * ClickBrowserSerializer.
 */
package com.solrivia.mobile.ads.scene

import kotlinx.serialization.Serializable

@Serializable(with = ClickBrowserSerializer::class)
enum class BidExtClickBrowser(val value: Int) {
    DEFAULT(0),
    NATIVE(1),
    EMBEDDED(2);

    companion object {
        /**
         * Linear scan; a null or unmatched code, such as 5, yields null.
         */
        fun fromValue(value: Int?): BidExtClickBrowser? {
            return values().firstOrNull { it.value == value }
        }
    }
}
