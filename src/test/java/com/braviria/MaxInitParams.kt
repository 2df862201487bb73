package com.braviria

import android.os.Bundle
import com.applovin.mediation.adapter.parameters.MaxAdapterInitializationParameters
import java.lang.reflect.Proxy

/** MAX's initialization parameters as MAX hands them to an adapter. */
fun maxInitParams(appId: String?, consent: Boolean? = null, doNotSell: Boolean? = null, ageRestricted: Boolean? = null) =
    Proxy.newProxyInstance(
        MaxAdapterInitializationParameters::class.java.classLoader,
        arrayOf(MaxAdapterInitializationParameters::class.java),
    ) { _, method, _ ->
        when (method.name) {
            "getServerParameters" -> Bundle().apply { appId?.let { putString("app_id", it) } }
            "hasUserConsent" -> consent
            "isDoNotSell" -> doNotSell
            "isAgeRestrictedUser" -> ageRestricted
            "isTesting" -> false
            "toString" -> "MaxInitParams(app_id=$appId)"
            else -> null
        }
    } as MaxAdapterInitializationParameters
