/*
 * Fetches a JavaScript bundle over HTTP, chooses which variant to download from a remote info.json
 * descriptor, and keeps the last bundle and its descriptor in an on-disk cache. A call to load
 * goes through fetchBundle and getInfo, then either takes the dev path or runs processInfo's
 * ordered checks: app bundle, minimum SDK with support bundle, minimum OS, and global bundle. A
 * companion-level loaded flag is shared by every instance, so once a fetch succeeds or finds
 * nothing newer, later load calls return NoUpdates without any network request. Cache reads and
 * writes run on the injected scope, which by default is a companion scope limited to one parallel
 * coroutine.
 */
package com.solrivia.mobile.js

import com.solrivia.ktx.compareVersions
import com.solrivia.mobile.BuildKonfig
import com.solrivia.mobile.OS_VERSION
import com.solrivia.mobile.PLATFORM
import com.solrivia.mobile.js.modules.AppDataServiceBase
import com.solrivia.mobile.logger.ErrorCode
import com.solrivia.mobile.logger.LogService
import com.solrivia.mobile.logger.kotlinBundleLoadError
import com.solrivia.mobile.logger.kotlinSdkEvent
import io.ktor.client.HttpClient
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.url
import io.ktor.client.statement.HttpStatement
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpMethod
import io.ktor.utils.io.readText
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.io.buffered
import kotlinx.io.writeString
import kotlinx.io.files.FileSystem
import kotlinx.io.files.Path
import kotlinx.io.files.SystemFileSystem
import kotlinx.serialization.Serializable
import kotlinx.serialization.encodeToString

class JSBundleSource(
    private val cacheDir: String,
    private val appDataService: AppDataServiceBase,
    private val logService: LogService,
    private val devMode: Boolean = BuildKonfig.JS_ENV == "dev",
    internal val httpClient: HttpClient = HttpClient {
        /**
         * Connect, socket and whole-request time are each capped at 5000 ms, so a stalled server
         * makes the request throw within about 5 s; load turns that into a Failure.
         */
        install(HttpTimeout) {
            socketTimeoutMillis = 5000
            requestTimeoutMillis = 5000
            connectTimeoutMillis = 5000
        }
    },
    private val fileSystem: FileSystem = SystemFileSystem,
    private val coroutineScope: CoroutineScope = Companion.coroutineScope,
) {
    // Lets callers pass only three arguments while the primary constructor's defaults supply the
    // client, file system and scope.
    constructor(
        cacheDir: String,
        appDataService: AppDataServiceBase,
        logService: LogService,
    ) : this(cacheDir, appDataService, logService, BuildKonfig.JS_ENV == "dev")

    private val logContext = logContextFromAppData(appDataService)
    // Builds a new GET statement on every call; nothing is sent until execute is called on it.
    private fun request(bundleUrl: String) = HttpStatement(
        HttpRequestBuilder().apply {
            url(bundleUrl)
            method = HttpMethod.Get
        }, httpClient
    )

    // Any network or JSON decoding error is thrown from here and reaches the catch blocks in load.
    private suspend fun getInfo(baseUrl: String) = defaultJson.decodeFromString<Info>(
        request("${baseUrl}/info.json").execute().bodyAsText()
    )

    suspend fun load(currentVersion: String?): Result {
        // The flag lives in the companion object, so a successful load in any instance
        // short-circuits this one too.
        if (loaded) return Result.NoUpdates
        return try {
            fetchBundle(currentVersion)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            e.printStackTrace()
            logService.send(
                kotlinBundleLoadError(
                    "bundle-source-load-failed",
                    e.message,
                    logContext()
                )
            )
            Result.Failure(error = e.message ?: "unable to load js bundle")
        }
    }

    private suspend fun fetchBundle(
        currentVersion: String?
    ): Result {
        if (!devMode) {
            //prod
            return processInfo(getInfo(BuildKonfig.BUNDLE_URL), currentVersion)
        } else {
            //dev
            val info = getInfo(BuildKonfig.BUNDLE_URL_DEV)
            // In dev mode the result is Success whatever currentVersion is, using devBundle or,
            // when it is absent, the default bundle.js under the dev URL.
            return Result.Success(
                request(info.devBundle ?: "${BuildKonfig.BUNDLE_URL_DEV}/bundle.js")
                    .execute().bodyAsText(),
                info
            ).also {
                loaded = true
            }
        }
    }

    private suspend fun processInfo(
        info: Info,
        currentVersion: String?
    ): Result {
        // The checks run in order and the first match returns. For example, with appData.bundle
        // "x", an entry for "x" at version "2.0", and a currentVersion for which compareVersions
        // returns 1, the app bundle is downloaded, and the SDK and OS limits are never consulted.
        val appData = appDataService.getAppData()
        //1. app bundle
        val appBundle = info.appBundle?.platformBundle?.get(appData.bundle)
        if (appBundle?.url != null
            && appBundle.version != null
            && compareVersions(appBundle.version, currentVersion) == 1
        ) {
            return Result.Success(
                request(appBundle.url).execute().bodyAsText(),
                info
            ).also { loaded = true }
        }
        //2. min sdk
        val minSdkVersion = info.minSdkVersion?.platformVersion
        // When compareVersions reports the required SDK above appData.sdkVersion, the result is
        // either a support bundle keyed by that sdkVersion or a Failure. Failure does not set
        // loaded, so the next load call retries.
        if (minSdkVersion != null
            && compareVersions(minSdkVersion, appData.sdkVersion) == 1
        ) {
            //support bundle
            val supportBundle = info.supportBundle?.platformBundle?.get(appData.sdkVersion)
            return if (supportBundle?.url != null
                && supportBundle.version != null
                && compareVersions(supportBundle.version, currentVersion) == 1
            ) {
                Result.Success(
                    request(supportBundle.url).execute().bodyAsText(),
                    info
                ).also { loaded = true }
            } else Result.Failure(error = "New js bundle required SDK version $minSdkVersion or higher")
        }
        //3. min OS version
        val minOsVersion = info.minOsVersion?.platformVersion
        // Reached only when the SDK check did not return. An OS version below the minimum yields
        // Failure without downloading the global bundle.
        if (minOsVersion != null
            && compareVersions(minOsVersion, OS_VERSION) == 1
        ) {
            return Result.Failure(
                error = "New js bundle required OS version $minOsVersion or higher"
            )
        }
        //4. sdk global bundle
        if (info.version != null && compareVersions(info.version, currentVersion) == 1) {
            return Result.Success(
                request(info.prodBundle ?: "${BuildKonfig.BUNDLE_URL}/bundle.js")
                    .execute().bodyAsText(),
                info
            ).also { loaded = true }
        }
        //5. no updates
        return Result.NoUpdates.also { loaded = true }
    }

    fun saveBundleToCache(bundle: String, info: Info) {
        // Launches the work on the scope and returns at once. Callers cannot observe completion,
        // and any error is only logged.
        coroutineScope.launch {
            try {
                val oldInfo = readInfoFromCache()
                // Two null versions also compare equal, so in prod a descriptor without a version
                // is never rewritten once one without a version is cached.
                if (oldInfo?.version == info.version && !devMode) {
                    //actual version on cache
                    return@launch
                }
                val cacheDir = Path(Path(cacheDir), CACHE_DIR)
                if (!fileSystem.exists(cacheDir)) {
                    //create dir if missing
                    fileSystem.createDirectories(cacheDir)
                }
                //write bundle to cache
                val cacheBundleFilePath = Path(cacheDir, BUNDLE_NAME)
                // The old file is deleted before a new sink is opened on the same path.
                if (fileSystem.exists(cacheBundleFilePath)) {
                    //remove before write if bundle exists in cache
                    fileSystem.delete(cacheBundleFilePath)
                }
                // The bundle is written before the info file, so info.json is replaced only after
                // the bundle write finishes without throwing.
                fileSystem.sink(cacheBundleFilePath)
                    .buffered()
                    .use { sink ->
                        sink.writeString(bundle)
                    }
                //write info to cache
                val cacheInfoFilePath = Path(cacheDir, INFO_NAME)
                if (fileSystem.exists(cacheInfoFilePath)) {
                    //remove before write if info exists in cache
                    fileSystem.delete(cacheInfoFilePath)
                }
                fileSystem.sink(cacheInfoFilePath)
                    .buffered()
                    .use { sink ->
                        sink.writeString(defaultJson.encodeToString(info))
                    }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                e.printStackTrace()
                logService.send(
                    kotlinSdkEvent(
                        "bundle-cache-write-failed",
                        e.message,
                        logContext(),
                        ErrorCode.BUNDLE_LOAD
                    )
                )
            }
        }
    }

    // Runs on the scope and suspends until the read finishes. It returns null when the file is
    // missing or any read error occurs; the error is logged.
    suspend fun getBundleFromCache() = coroutineScope.async {
        try {
            val bundleFile = Path(Path(cacheDir, CACHE_DIR), BUNDLE_NAME)
            if (fileSystem.exists(bundleFile)) {
                fileSystem.source(Path(bundleFile))
                    .buffered().use { source ->
                        return@async source.readText()
                    }
            } else {
                null
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            logService.send(
                kotlinSdkEvent(
                    "bundle-cache-read-failed",
                    e.message,
                    logContext(),
                    ErrorCode.BUNDLE_LOAD
                )
            )
            null
        }
    }.await()

    suspend fun getInfoFromCache() = coroutineScope.async {
        readInfoFromCache()
    }.await()

    // Returns null for a missing file as well as for unreadable or undecodable JSON, so callers
    // cannot tell those cases apart.
    private suspend fun readInfoFromCache(): Info? {
        val infoFile = Path(Path(cacheDir, CACHE_DIR), INFO_NAME)
        try {
            return if (fileSystem.exists(infoFile)) {
                defaultJson.decodeFromString<Info>(
                    fileSystem.source(Path(infoFile))
                        .buffered().use { source ->
                            source.readText()
                        }
                )
            } else {
                null
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            logService.send(
                kotlinSdkEvent(
                    "info-cache-read-failed",
                    e.message,
                    logContext(),
                    ErrorCode.BUNDLE_LOAD
                )
            )
            return null
        }
    }

    // Every field defaults to null, so keys missing from info.json decode without error, and the
    // version checks then skip the corresponding step.
    @Serializable
    data class Info(
        val version: String? = null,
        val minSdkVersion: MinSdk? = null,
        val minOsVersion: MinOs? = null,
        val supportBundle: Bundle? = null,
        val prodBundle: String? = null,
        val devBundle: String? = null,
        val appBundle: Bundle? = null,
    )

    @Serializable
    data class MinSdk(
        val android: String? = null,
        val ios: String? = null,
    ) {
        /**
         * Chooses the entry for the current PLATFORM. Any platform other than "ios" or "android"
         * gives null, which disables the minimum SDK check.
         */
        val platformVersion by lazy {
            when (PLATFORM) {
                "ios" -> ios
                "android" -> android
                else -> null
            }
        }
    }

    @Serializable
    data class MinOs(
        val androidSdk: String? = null,
        val ios: String? = null,
    ) {
        /**
         * On Android the value comes from the androidSdk key and is compared with OS_VERSION.
         */
        val platformVersion by lazy {
            when (PLATFORM) {
                "ios" -> ios
                "android" -> androidSdk
                else -> null
            }
        }
    }

    @Serializable
    data class Bundle(
        val android: Map<String, BundleInfo>? = null,
        val ios: Map<String, BundleInfo>? = null,
    ) {
        /**
         * The selected map is keyed by appData.bundle for app bundles and by appData.sdkVersion
         * for support bundles.
         */
        val platformBundle by lazy {
            when (PLATFORM) {
                "ios" -> ios
                "android" -> android
                else -> null
            }
        }
    }

    @Serializable
    data class BundleInfo(
        val version: String? = null,
        val url: String? = null,
    )

    sealed class Result {
        object NoUpdates : Result()
        data class Success(val bundle: String, val info: Info) : Result()
        data class Failure(val error: String) : Result()
    }

    companion object {
        private const val CACHE_DIR = "solrivia"
        private const val BUNDLE_NAME = "bundle.js"
        private const val INFO_NAME = "info.json"

        /**
         * limitedParallelism(1) keeps the scope's coroutines from running in parallel.
         * SupervisorJob keeps one failed child from cancelling the scope for later cache
         * operations.
         */
        private val coroutineScope: CoroutineScope by lazy {
            CoroutineScope(
                Dispatchers.Default.limitedParallelism(1) +
                        CoroutineName("SolriviaJsBundleSource") +
                        SupervisorJob(),
            )
        }

        /**
         * Process-wide state shared by all instances. Only Success from a download or NoUpdates
         * sets it.
         */
        private var loaded = false

        /**
         * Clears the shared flag so each test can run load again from the start.
         */
        internal fun resetForTests() {
            loaded = false
        }
    }
}
