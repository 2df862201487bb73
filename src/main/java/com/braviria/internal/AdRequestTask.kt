/*
 * Turns an optional AdRequest into a request message for the given format, sends it through the
 * cache manager's requester and hands the result to ResponseHandler. The mediation network falls
 * back to AdSystem.APP when the request or its network is missing. fillAdParams is passed as the
 * callback that fills the message body.
 */
package com.braviria.internal

import com.braviria.ads.AdRequest
import com.braviria.internal.ads.AdSystem
import com.braviria.internal.utils.auctionId
import com.braviria.internal.utils.bidExpirationMillis
import com.braviria.internal.utils.bidResponse
import com.braviria.internal.utils.height
import com.braviria.internal.utils.instanceName
import com.braviria.internal.utils.isHardwareAccelerated
import com.braviria.internal.utils.mediationNetwork
import com.braviria.internal.utils.placement
import com.braviria.internal.utils.width

/**
 * Encapsulates ad request execution, including message creation, request sending,
 * and response handling.
 */
internal class AdRequestTask(
    private val request: AdRequest?,
    private val format: AdFormat,
    private val cacheManager: AdCacheManager
) {
    suspend fun execute(): Result<AdCreative?> {
        val mediationNetwork = request?.mediationNetwork ?: AdSystem.APP
        val message = MessageFactory.create(mediationNetwork, format) { event ->
            fillAdParams(request, event)
        }
        val result = cacheManager.requester.sendRequest(message)
        return ResponseHandler.handle(result)
    }

    companion object {
        /**
         * Copies only the values that are present: a null request leaves the body untouched, and
         * null fields are skipped key by key. Several keys differ from the property names, such as
         * placement sent as "adPlacement" and auctionId as "idAuction".
         */
        private fun fillAdParams(
            request: AdRequest?,
            builder: RequestBuilder
        ) {
            request?.width?.let {
                builder.body["width"] = it
            }
            request?.height?.let {
                builder.body["height"] = it
            }
            request?.placement?.let {
                builder.body["adPlacement"] = it
            }
            request?.instanceName?.let {
                builder.body["instanceName"] = it
            }
            request?.auctionId?.let {
                builder.body["idAuction"] = it
            }
            request?.bidExpirationMillis?.let {
                builder.body["bidExpirationMillis"] = it
            }
            request?.isHardwareAccelerated?.let {
                builder.body["deviceAppHardwareAcceleration"] = it
            }
            // adUnitId and bidResponse are also skipped when empty, so this body never gets an
            // empty string for them.
            request?.adUnitId?.takeIf { it.isNotEmpty() }?.let {
                builder.body["idAdUnit"] = it
            }
            request?.bidResponse?.takeIf { it.isNotEmpty() }?.let {
                builder.body["bidResponse"] = it
            }
        }
    }
}
