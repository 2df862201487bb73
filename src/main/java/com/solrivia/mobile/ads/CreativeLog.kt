/*
 * Sends the two creative log events through AdService.sendLog, pairing each fixed event name with
 * its ErrorCode value; only the bad-creative event carries an error string.
 */
package com.solrivia.mobile.ads

import com.solrivia.mobile.logger.ErrorCode

object CreativeLog {
    internal const val FALLBACK_SHOWN = "fallback-shown"
    internal const val BAD_CREATIVE = "bad-creative"
    internal const val CODE_FALLBACK_SHOWN = ErrorCode.FALLBACK_SHOWN
    internal const val CODE_BAD_CREATIVE = ErrorCode.BAD_CREATIVE

    suspend fun badCreative(adService: AdService, error: String) {
        adService.sendLog(BAD_CREATIVE, CODE_BAD_CREATIVE, error)
    }

    suspend fun fallbackShown(adService: AdService) {
        adService.sendLog(FALLBACK_SHOWN, CODE_FALLBACK_SHOWN, null)
    }
}
