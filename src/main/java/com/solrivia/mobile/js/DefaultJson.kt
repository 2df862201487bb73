/*
 * One shared, lazily built Json setup that ignores unknown keys and leaves out null fields.
 */
package com.solrivia.mobile.js

import kotlinx.serialization.json.Json

val defaultJson: Json by lazy {
    Json {
        ignoreUnknownKeys = true
        useAlternativeNames = false
        encodeDefaults = true
        explicitNulls = false
    }
}
