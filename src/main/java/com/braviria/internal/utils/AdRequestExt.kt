/*
 * Typed accessors over the untyped additionalData map of AdRequest and AdRequest.Builder, each
 * keyed by one of the private constants below. Builder setters write entries and AdRequest getters
 * read them back. Every getter uses a safe cast, so a missing key or a value stored under another
 * type reads as null instead of throwing. Setters skip null, and for auctionId and instanceName
 * also the empty string, so assigning null never removes an entry already present.
 */
package com.braviria.internal.utils

import com.braviria.InternalAPI
import com.braviria.ads.AdRequest
import com.braviria.internal.ads.AdSystem

/**
 * Each key is shared by a Builder setter and its AdRequest getter, so changing one string changes
 * both sides together.
 */
private const val AUCTION_ID = "auctionId"
private const val BID_EXPIRATION_MILLIS = "bidExpirationMillis"
private const val BID_RESPONSE = "bidResponse"
private const val HEIGHT = "height"
private const val WIDTH = "width"
private const val INSTANCE_NAME = "instanceName"
private const val MEDIATION_NETWORK = "mediationNetwork"
private const val HARDWARE_ACCELERATED = "hardwareAccelerated"
private const val PLACEMENT = "placement"

@InternalAPI
val AdRequest.auctionId: String?
    get() = additionalData[AUCTION_ID] as? String

@InternalAPI
var AdRequest.Builder.auctionId: String?
    get() = additionalData[AUCTION_ID] as? String
    set(value) {
        // An empty id is ignored just like null, so setting "" keeps whatever id was stored
        // before.
        if (!value.isNullOrEmpty()) additionalData[AUCTION_ID] = value
    }

@InternalAPI
val AdRequest.bidExpirationMillis: Long?
    get() = additionalData[BID_EXPIRATION_MILLIS] as? Long

@InternalAPI
var AdRequest.Builder.bidExpirationMillis: Long?
    get() = additionalData[BID_EXPIRATION_MILLIS] as? Long
    set(value) {
        // A null value leaves any earlier expiration in the map; this setter cannot clear it.
        value?.let { additionalData[BID_EXPIRATION_MILLIS] = it }
    }

@InternalAPI
val AdRequest.bidResponse: String?
    get() = additionalData[BID_RESPONSE] as? String

@InternalAPI
var AdRequest.Builder.bidResponse: String?
    get() = additionalData[BID_RESPONSE] as? String
    set(value) {
        value?.let { additionalData[BID_RESPONSE] = it }
    }

@InternalAPI
val AdRequest.height: Int?
    get() = additionalData[HEIGHT] as? Int

@InternalAPI
var AdRequest.Builder.height: Int?
    get() = additionalData[HEIGHT] as? Int
    set(value) {
        // As with the other setters, null is a no-op rather than a removal.
        value?.let { additionalData[HEIGHT] = it }
    }

@InternalAPI
var AdRequest.Builder.width: Int?
    get() = additionalData[WIDTH] as? Int
    set(value) {
        value?.let { additionalData[WIDTH] = it }
    }

@InternalAPI
var AdRequest.Builder.instanceName: String?
    get() = additionalData[INSTANCE_NAME] as? String
    set(value) {
        // Same rule as auctionId: a null or empty name never overwrites a stored one.
        if (!value.isNullOrEmpty()) additionalData[INSTANCE_NAME] = value
    }

@InternalAPI
var AdRequest.Builder.mediationNetwork: AdSystem?
    get() = additionalData[MEDIATION_NETWORK] as? AdSystem
    set(value) {
        value?.let { additionalData[MEDIATION_NETWORK] = it }
    }

@InternalAPI
val AdRequest.mediationNetwork: AdSystem?
    get() = additionalData[MEDIATION_NETWORK] as? AdSystem

@InternalAPI
var AdRequest.Builder.isHardwareAccelerated: Boolean?
    get() = additionalData[HARDWARE_ACCELERATED] as? Boolean
    set(value) {
        value?.let { additionalData[HARDWARE_ACCELERATED] = it }
    }

@InternalAPI
val AdRequest.isHardwareAccelerated: Boolean?
    get() = additionalData[HARDWARE_ACCELERATED] as? Boolean

@InternalAPI
val AdRequest.width: Int?
    get() = additionalData[WIDTH] as? Int

@InternalAPI
val AdRequest.instanceName: String?
    get() = additionalData[INSTANCE_NAME] as? String

@InternalAPI
val AdRequest.placement: String?
    get() = additionalData[PLACEMENT] as? String
