package com.solrivia.mobile.js.modules

import com.solrivia.mobile.SDK_VERSION
import kotlinx.serialization.Serializable

/**
 * Represents the data model for application-related information.
 *
 * @property version The version of the application.
 * @property bundle The bundle identifier of the application.
 * @property sdkVersion The version of the SDK (default: [SDK_VERSION]).
 * @property key The identifier key.
 * @property skadnetIDList The SKAdNetwork ID list.
 */
@Serializable
public data class AppData(
    public val version: String? = null,
    public val bundle: String? = null,
    public val sdkVersion: String = SDK_VERSION,
    public val key: String = "",
    public val skadnetIDList: List<String> = listOf()
)
