/*
 * Suspends while collecting config updates, applying each one to logging.
 */
package com.braviria.internal

internal suspend fun BraviriaImpl.observeConfig() {
    configManager.configFlow.collect(LoggingConfigCollector(this))
}
