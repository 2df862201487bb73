package com.braviria.ads

/**
 * What an ad load asks for: the ad unit and the values the SDK and its adapters add to the request.
 */
class AdRequest private constructor(
    val adUnitId: String?,
    val additionalData: Map<String, Any>,
) {
    class Builder {
        var adUnitId: String? = null
        val additionalData: MutableMap<String, Any> = mutableMapOf()

        /**
         * toMap copies, so later changes to the builder don't reach a built request.
         */
        fun build() = AdRequest(adUnitId, additionalData.toMap())
    }

    /**
     * A copy of this request changed by [block].
     */
    fun newRequest(block: Builder.() -> Unit): AdRequest = Builder().also {
        // Starts from this request's values; the block may overwrite keys or add new ones.
        it.adUnitId = adUnitId
        it.additionalData.putAll(additionalData)
    }.apply(block).build()
}

/**
 * Named like the class, so callers write AdRequest { ... }.
 */
fun AdRequest(block: AdRequest.Builder.() -> Unit): AdRequest = AdRequest.Builder().apply(block).build()
