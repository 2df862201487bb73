/*
 * Declares a channel that takes serializable action/payload commands through receiveCommand and
 * exposes commands as a Flow.
 */
package com.solrivia.mobile.ads

import kotlinx.coroutines.flow.Flow
import kotlinx.serialization.Serializable

interface WebViewChannel {
    @Serializable
    data class Command(
        val action: String? = null,
        val payload: String? = null,
    )

    fun receiveCommand(command: Command)

    val commands: Flow<Command>
}
