package com.solrivia.mobile

/**
 * What the publisher passes to initialize: the app key, and optionally the privacy params and
 * custom props sent with each load.
 */
data class InitParams @JvmOverloads constructor(
    val key: String,
    val privacyParams: PrivacyParams? = null,
    val customProps: Map<String, String>? = null,
)

/**
 * Either InitSuccess or InitFailure, so a when over InitResult needs no else branch.
 */
sealed class InitResult

data object InitSuccess : InitResult()

data class InitFailure(val error: String) : InitResult()
