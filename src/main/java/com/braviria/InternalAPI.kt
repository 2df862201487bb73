package com.braviria

/**
 * Marks members meant for the SDK's own adapters, not for apps.
 */
@RequiresOptIn(level = RequiresOptIn.Level.WARNING)
@Retention(AnnotationRetention.BINARY)
annotation class InternalAPI
