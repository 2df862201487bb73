/*
 * Bridges Kotlin ad requests and ad lifecycle callbacks to a JavaScript `adService` object running
 * inside a JavaScriptEngine. `load` waits for SDK initialization and merges per-call LoadParams
 * with the global privacy settings and custom properties into a LoadPayload. It sends that payload
 * to JS as JSON, then decodes the JSON reply into a LoadResult wrapped in Result. Each other
 * method builds one JS call string, escaping string arguments with escapeForJs and inserting
 * numbers as they are. Only `load` calls `javaScriptEngine.start()` before evaluating.
 */
package com.solrivia.mobile.ads

import com.solrivia.mobile.SolriviaMobileInternal
import com.solrivia.mobile.InitParamsHolder
import com.solrivia.mobile.PrivacyParams
import com.solrivia.mobile.ResponseData
import com.solrivia.mobile.ads.scene.Scene
import com.solrivia.mobile.js.JavaScriptEngine
import com.solrivia.mobile.js.defaultJson
import com.solrivia.mobile.js.escapeForJs
import com.solrivia.mobile.logger.ErrorCode
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import java.util.concurrent.CancellationException

/**
 * Forwards ad loading and ad lifecycle events to the JavaScript `adService`.
 */
class AdService(
    private val solriviaMobileInternal: SolriviaMobileInternal?,
    private val javaScriptEngine: JavaScriptEngine,
) {

    /**
     * Runs the whole request on Dispatchers.IO, and every outcome except cancellation is returned
     * as a Result rather than thrown.
     */
    suspend fun load(loadParams: LoadParams = LoadParams()): Result = withContext(Dispatchers.IO) {
        try {
            // A null internal instance returns Failure right away, without sending a log event.
            val instance = solriviaMobileInternal
                ?: return@withContext Result.Failure("Solrivia SDK not initialized")

            // Any IllegalStateException thrown from here to the end of the block is reported by
            // the catch below as "not initialized".
            instance.awaitInit()

            // When no init params are held, privacyParams and customProps in the payload are both
            // null.
            val params = InitParamsHolder.params
            val payload = LoadPayload(
                adSize = loadParams.adSize,
                rewarded = loadParams.rewarded,
                bidFloor = loadParams.bidFloor,
                placementName = loadParams.placementName,
                testMode = loadParams.testMode,
                testGaid = loadParams.testGaid,
                userId = loadParams.userId,
                age = loadParams.age,
                gender = loadParams.gender,
                privacyParams = params?.privacyParams,
                customProps = params?.customProps,
                bidOnly = loadParams.bidOnly,
            )

            val json = defaultJson.encodeToString(payload)
            // Escaping lets the JSON text sit inside the JS template literal below, where
            // JSON.parse turns it back into an object.
            val escaped = escapeForJs(json)
            javaScriptEngine.start()
            val result = javaScriptEngine.evaluateJavaScript("adService.load(JSON.parse(`$escaped`));")

            // A successful evaluation must return JSON text matching LoadResult; if decoding
            // throws, the generic Throwable catch reports it with ErrorCode.BID.
            val loadResult = when (result) {
                is JavaScriptEngine.EvaluateSuccess -> defaultJson.decodeFromString<LoadResult>(result.result)
                is JavaScriptEngine.EvaluateFailure -> LoadResult(error = result.error)
            }
            // A JS reply that carries an `error` field becomes a Failure even though the
            // evaluation itself succeeded.
            if (loadResult.error != null) {
                Result.Failure(loadResult.error)
            } else {
                Result.Success(loadResult)
            }
        } catch (e: CancellationException) {
            // Rethrown so that coroutine cancellation propagates instead of being turned into a
            // Failure result.
            throw e
        } catch (e: IllegalStateException) {
            sendLog("bid-failed", ErrorCode.NOT_INITIALIZED, "Solrivia SDK not initialized")
            Result.Failure("Solrivia SDK not initialized")
        } catch (e: Throwable) {
            // A null exception message is logged as undefined, and the returned Failure uses
            // "unknown error".
            sendLog("bid-failed", ErrorCode.BID, e.message)
            Result.Failure(e.message ?: "unknown error")
        }
    }

    suspend fun onSceneError(sceneIndex: Int, error: String?) {
        javaScriptEngine.evaluateJavaScript(
            "adService.onSceneError($sceneIndex, `${error?.let { escapeForJs(it) }}`)"
        )
    }

    suspend fun onSceneClick(sceneIndex: Int, url: String?) {
        javaScriptEngine.evaluateJavaScript(
            "adService.onSceneClick($sceneIndex, `${url?.let { escapeForJs(it) }}`)"
        )
    }

    suspend fun onSceneElementClick(sceneIndex: Int, elementIndex: Int) {
        javaScriptEngine.evaluateJavaScript(
            "adService.onSceneElementClick($sceneIndex, $elementIndex)"
        )
    }

    suspend fun onAdLoad() {
        javaScriptEngine.evaluateJavaScript("adService.onAdLoad()")
    }

    suspend fun onAdDisplay() {
        javaScriptEngine.evaluateJavaScript("adService.onAdDisplay()")
    }

    suspend fun onAdClick() {
        javaScriptEngine.evaluateJavaScript("adService.onAdClick()")
    }

    suspend fun onAdClose() {
        javaScriptEngine.evaluateJavaScript("adService.onAdClose()")
    }

    suspend fun onAdError(error: String) {
        javaScriptEngine.evaluateJavaScript("adService.onAdError(`${escapeForJs(error)}`)")
    }

    /**
     * The JS call takes its arguments in a different order from this method: winnerNetwork, then
     * winnerPrice, then requestId. A price of 1.5 is inserted as the literal 1.5.
     */
    suspend fun notifyBidLoss(requestId: String, winnerNetwork: String, winnerPrice: Double): Boolean {
        val result = javaScriptEngine.evaluateJavaScript(
            "adService.notifyBidLoss(`${escapeForJs(winnerNetwork)}`, $winnerPrice, `${escapeForJs(requestId)}`)"
        )
        // Reports only whether the evaluation succeeded and ignores any value the JS function
        // returns; the other bid methods below work the same way.
        return result is JavaScriptEngine.EvaluateSuccess
    }

    suspend fun notifyBidWin(requestId: String): Boolean {
        val result = javaScriptEngine.evaluateJavaScript(
            "adService.notifyBidWin(`${escapeForJs(requestId)}`)"
        )
        return result is JavaScriptEngine.EvaluateSuccess
    }

    suspend fun setDisplayedBid(requestId: String): Boolean {
        val result = javaScriptEngine.evaluateJavaScript(
            "adService.setDisplayedBid(`${escapeForJs(requestId)}`)"
        )
        return result is JavaScriptEngine.EvaluateSuccess
    }

    suspend fun releaseBid(requestId: String): Boolean {
        val result = javaScriptEngine.evaluateJavaScript(
            "adService.releaseBid(`${escapeForJs(requestId)}`)"
        )
        return result is JavaScriptEngine.EvaluateSuccess
    }

    /**
     * Each null argument becomes the JS literal undefined, and detail is passed before timestamp.
     * For example, sendLog("bid-failed", 3, null) evaluates adService.sendEvent(`bid-failed`, 3,
     * undefined, undefined, undefined).
     */
    suspend fun sendLog(message: String?, errorCode: Int?, error: String?, timestamp: Long? = null, detail: String? = null) {
        javaScriptEngine.evaluateJavaScript(
            "adService.sendEvent(${message?.let { "`${escapeForJs(it)}`" } ?: "undefined"}, ${errorCode?.toString() ?: "undefined"}, ${error?.let { "`${escapeForJs(it)}`" } ?: "undefined"}, ${detail?.let { "`${escapeForJs(it)}`" } ?: "undefined"}, ${timestamp?.toString() ?: "undefined"})"
        )
    }

    suspend fun onDestroy() {
        val result = javaScriptEngine.evaluateJavaScript("adService.onDestroy()")
        // A failure is only printed to standard output; nothing is thrown or returned.
        if (result is JavaScriptEngine.EvaluateFailure) {
            println("Solrivia: AdService.onDestroy failed: ${result.error}")
        }
    }

    /**
     * Per-request options that `load` copies field by field into LoadPayload.
     */
    @Serializable
    data class LoadParams(
        val adSize: AdSize? = null,
        val rewarded: Boolean? = false,
        val bidFloor: Double? = null,
        val placementName: String? = null,
        val testMode: Boolean? = null,
        val testGaid: String? = null,
        val userId: String? = null,
        val age: Int? = null,
        val gender: String? = null,
        val bidOnly: Boolean? = null,
    ) {
        companion object {
            /**
             * Takes adSize and rewarded from the caller and every other field from the public
             * LoadParams. A false bidOnly is stored as null, so only true is ever set.
             */
            fun from(loadParams: com.solrivia.mobile.LoadParams, adSize: AdSize, rewarded: Boolean, bidOnly: Boolean = false) = LoadParams(
                adSize = adSize,
                rewarded = rewarded,
                bidFloor = loadParams.bidFloor,
                placementName = loadParams.placementName,
                testMode = loadParams.testMode,
                testGaid = loadParams.testGaid,
                userId = loadParams.userId,
                age = loadParams.age,
                gender = loadParams.gender,
                bidOnly = if (bidOnly) true else null,
            )
        }
    }

    /**
     * Holds the same fields as LoadParams plus privacyParams and customProps taken from
     * InitParamsHolder at load time.
     */
    @Serializable
    private data class LoadPayload(
        val adSize: AdSize? = null,
        val rewarded: Boolean? = false,
        val bidFloor: Double? = null,
        val placementName: String? = null,
        val testMode: Boolean? = null,
        val testGaid: String? = null,
        val userId: String? = null,
        val age: Int? = null,
        val gender: String? = null,
        val privacyParams: PrivacyParams? = null,
        val customProps: Map<String, String>? = null,
        val bidOnly: Boolean? = null,
    )

    /**
     * Every field defaults to null, so the JS reply can leave out any key and still decode.
     */
    @Serializable
    data class LoadResult(
        val responseInfo: ResponseData? = null,
        val scenes: List<Scene>? = null,
        val fallbackScene: Scene? = null,
        val error: String? = null,
    )

    /**
     * Failures produced by `load` always carry a non-null message, even though the type allows
     * null.
     */
    sealed class Result {
        data class Success(val loadResult: LoadResult) : Result()
        data class Failure(val error: String?) : Result()
    }
}
