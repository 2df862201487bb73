package com.braviria

import android.content.Context
import com.braviria.internal.BraviriaImpl
import com.braviria.internal.SdkException

/**
 * Entry point of the SDK. One instance per process.
 */
interface Braviria {
    val version: String
    val isInitialized: Boolean

    fun getConfig(): BraviriaConfig

    fun getParams(): BraviriaParams

    @Throws(SdkException::class)
    fun initialize(context: Context, appKey: String)

    /**
     * Runs the block once the SDK is initialized: at once if it already is.
     */
    fun runOnInit(block: () -> Unit)

    companion object {
        // lazy builds the implementation on the first getInstance call, once. Its default lock
        // makes all threads share that instance.
        private val sdk: Braviria by lazy { BraviriaImpl() }

        @JvmStatic
        fun getInstance(): Braviria = sdk
    }
}
