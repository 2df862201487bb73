/*
 * Translates a Braviria AptError into an AppLovin MaxAdapterError by code; any unmatched code
 * becomes error -5200 carrying the original message.
 */
package com.elneren.adapters.custom.braviria

import com.applovin.mediation.adapter.MaxAdapterError
import com.braviria.ads.AptError

fun AptError.toApplovinError(): MaxAdapterError = when (this.code) {
    2 -> MaxAdapterError.NOT_INITIALIZED
    10011, 19, 10019, 10018, 10022 -> MaxAdapterError.AD_DISPLAY_FAILED
    10020 -> MaxAdapterError.INVALID_LOAD_STATE
    20011 -> MaxAdapterError.WEBVIEW_ERROR
    else -> MaxAdapterError(-5200, this.message)
}
