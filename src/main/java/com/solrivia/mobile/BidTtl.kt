package com.solrivia.mobile

/** Default 10 min. if exp is missing or <= 0. */
object BidTtl {
    const val DEFAULT_SEC = 600
    /**
     * An exp of 0 or -5 gives 600; an exp of 45 stays 45.
     */
    fun resolveSec(expSec: Int?): Int = if (expSec != null && expSec > 0) expSec else DEFAULT_SEC
}
