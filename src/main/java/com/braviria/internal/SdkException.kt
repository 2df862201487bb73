package com.braviria.internal

/**
 * The SDK could not be initialized, e.g. the app key is not valid.
 */
class SdkException(message: String, cause: Throwable? = null) : Exception(message, cause)

internal object AppKeyValidator {
    /**
     * A key is letters, digits, '-' and '_' only, and not empty.
     */
    @Throws(SdkException::class)
    fun validate(appKey: String) {
        // isLetterOrDigit accepts any Unicode letter or digit, so "é" passes. The message includes
        // the rejected key.
        if (appKey.isEmpty() || !appKey.all { it.isLetterOrDigit() || it == '-' || it == '_' }) {
            throw SdkException("Invalid app key: '$appKey'")
        }
    }
}
