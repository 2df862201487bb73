@file:JvmName("LogEventKt")

package com.solrivia.mobile.logger

import kotlinx.serialization.json.Json

/**
 * Shared [Json] instance for the logger pipeline, so every encoder
 * produces the same wire shape.
 */
internal val LoggerJson: Json = Json {
    encodeDefaults = false
    // Null LogContext fields are left out of the body rather than sent as null.
    explicitNulls = false
}
