/*
 * Top-level functions that build objects for dependency injection. createRequestFactory gives
 * RequestFactory two lambdas that call sessionManager.get() on every use, so the current session
 * and last impression are read when needed rather than when the factory is made. Each id-provider
 * builder catches any Throwable from its constructor, logs it and returns null, leaving that id
 * absent instead of passing the error on.
 */
package com.braviria.internal

import android.content.Context
import android.content.SharedPreferences
import com.braviria.BraviriaParams
import javax.inject.Provider

//Binding
@Suppress("UndocumentedPublicFunction")
internal fun createRequestFactory(
    appKey: String, config: ConfigResolver, params: BraviriaParams,
    mediationSettings: MediationSettings, appInfo: AppInfo, deviceInfo: DeviceInfo,
    userInfo: UserInfo, consentManager: ConsentManager, sessionManager: Provider<SessionManager>,
    networkStatsProvider: NetworkStatsProvider
) = RequestFactory(
    appKey, config, params, mediationSettings, appInfo, deviceInfo, userInfo,
    consentManager, { sessionManager.get().currentSession },
    { sessionManager.get().lastImpression }, networkStatsProvider
)

/**
 * The preferences file name is the package name plus "_preferences", and the file is opened only
 * when the Lazy's value is first read; later reads reuse that instance.
 */
@Suppress("TooGenericExceptionCaught", "LAMBDA_IS_NOT_LAST_PARAMETER", "UndocumentedPublicFunction")
internal fun lazyPrefs(context: Context): Lazy<SharedPreferences> =
    lazy { context.getSharedPreferences("${context.packageName}_preferences", Context.MODE_PRIVATE) }

/**
 * Throwable rather than Exception is caught, so errors such as a class missing at link time also
 * become null.
 */
internal fun createGaidProvider(context: Context): GaidProvider? = try {
    GaidProvider(context)
} catch (e: Throwable) {
    AdsLogger.CORE.logError(e) { "Couldn't create gaid provider" }
    null
}

internal fun createOaidProvider(context: Context): OaidProvider? = try {
    OaidProvider(context)
} catch (e: Throwable) {
    AdsLogger.CORE.logError(e) { "Couldn't create oaid provider" }
    null
}

internal fun createOdidProvider(context: Context): OdidProvider? = try {
    OdidProvider(context)
} catch (e: Throwable) {
    AdsLogger.CORE.logError(e) { "Couldn't create odid provider" }
    null
}

internal fun createOpenUdidProvider(context: Context): OpenUdidProvider? = try {
    OpenUdidProvider(context)
} catch (e: Throwable) {
    AdsLogger.CORE.logError(e) { "Couldn't create MRGS device id provider" }
    null
}

internal fun createAsidProvider(context: Context): AsidProvider? = try {
    AsidProvider(context)
} catch (e: Throwable) {
    AdsLogger.CORE.logError(e) { "Couldn't create asid provider" }
    null
}

internal fun createAfidProvider(context: Context): AfidProvider? = try {
    AfidProvider(context)
} catch (e: Throwable) {
    AdsLogger.CORE.logError(e) { "Couldn't create afid provider" }
    null
}

/**
 * The core module of [AppComponent]: the functions above build its objects.
 */
internal class ProviderFactory
