package com.braviria.internal.ads

/**
 * Who asks for the ad: the app itself or a mediation network.
 */
enum class AdSystem { APP, APPLOVIN }
