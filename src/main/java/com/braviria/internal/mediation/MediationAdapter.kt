/*
 * Declares the calls a mediation adapter makes into the SDK: setup and debug switches, privacy
 * signals, revenue tracking and logging. Instances come from newAdapter, which builds a
 * BraviriaMediationAdapter.
 */
package com.braviria.internal.mediation

import android.content.Context
import com.braviria.internal.BraviriaMediationAdapter
import com.braviria.internal.Params
import com.braviria.internal.SdkException

/**
 * What a mediation adapter asks of the SDK.
 */
interface MediationAdapter {
    val version: String

    fun enableDebug(enabled: Boolean)

    /**
     * Declared to throw SdkException, so Java callers must handle it when initialization is
     * refused.
     */
    @Throws(SdkException::class)
    fun initialize(context: Context, appKey: String)

    fun isInitialized(): Boolean

    fun setAgeRestrictedUser(ageRestricted: Boolean)

    fun setConsent(consent: Boolean)

    fun setConsentString(value: String)

    fun setDoNotSell(doNotSell: Boolean)

    fun setImpressionListeningActivator(onActivate: () -> Unit)

    fun trackRevenue(eventName: String, revenue: Double, params: Params)

    fun log(message: String, throwable: Throwable?)

    companion object {
        // Each call builds a new instance; nothing here keeps it.
        fun newAdapter(): MediationAdapter = BraviriaMediationAdapter()
    }
}
