/*
 * Turns an outgoing ApiRequest into one that carries app, device, consent, session and
 * configuration data, except requests aimed at a custom URL, which pass through unchanged.
 * prepareRequest first gathers an environment map in collectEnvironment and resolves a device id,
 * then hands both to populateRequest, which fills a RequestBuilder's root and data maps before a
 * new ApiRequest is built from it. Gathering suspends because it reads the store country, the id
 * providers and the network time stats. withRequestId is a separate static step that stamps a
 * fresh idRequest on BRAVIRIA requests only.
 */
package com.braviria.internal

import android.app.ActivityManager
import androidx.core.content.ContextCompat
import com.braviria.BraviriaParams
import java.util.UUID
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Holds every source the request payload is read from; none of them is changed here, so each
 * prepareRequest call reflects whatever those sources report at that moment.
 */
@Suppress("MemberVisibilityCanBePrivate")
internal class RequestFactory(
    private val appKey: String,
    private val config: ConfigResolver,
    private val params: BraviriaParams,
    private val mediationSettings: MediationSettings,
    private val appInfo: AppInfo,
    private val deviceInfo: DeviceInfo,
    private val userInfo: UserInfo,
    private val consentManager: ConsentManager,
    private val sessionProvider: ValueSource<Session>,
    private val lastKnownImpression: ValueSource<ImpressionInfo?>,
    private val networkStatsProvider: NetworkStatsProvider,
) {

    /**
     * Suspends while the environment is collected and the device id is resolved, then returns a
     * new ApiRequest built from the filled builder rather than the one passed in.
     */
    suspend fun prepareRequest(request: ApiRequest): ApiRequest {
        // Custom URL requests skip all gathering, so they carry none of the appKey, env, app or
        // conf entries.
        if (request.target == ApiTarget.CUSTOM_URL) {
            return request
        }

        val env = collectEnvironment()
        val storedMrgsId = deviceInfo.params.getMrgsDeviceId()
        // A stored id wins and is always marked not limited; only when nothing is stored is the id
        // provider asked, and that may yield null, which later becomes an empty deviceMrgsId.
        val mrgsId = if (storedMrgsId != null) {
            AdIdInfo(id = storedMrgsId, limited = false)
        } else {
            deviceInfo.idProviders.fetchProviderValue(IdType.MRGS_DEVICE_ID)
        }

        val builder = RequestBuilder(request)
        populateRequest(this, env, mrgsId, builder)

        return ApiRequest(builder)
    }

    /**
     * Builds a fresh map on each call; keys whose source is absent are either filled with a
     * default ("" or 0L) or left out entirely, as noted per block below.
     */
    private suspend fun collectEnvironment(): Map<String, Any?> {
        // Fetched before the map is built so the suspend call happens once, outside the builder.
        val countryGms = deviceInfo.googleStore.fetchCountry()

        return buildMap {
            put("sdkVersion", "0.2.2")
            put("sdkVersionCode", 13)
            put(
                "appBundle", appInfo.bundle,
            )
            put(
                "appInstallerName", appInfo.installerName,
            )
            put("idAppInstance", appInfo.instanceId)
            // A missing preference reads as -1, which is sent as is rather than scaled.
            val installTimestamp = appInfo.preferences.value.getLong("appInstallTimestamp", -1)
            // Stored values are divided by 1000 with integer division, for example 5_500 becomes
            // 5, while the -1 sentinel passes through unchanged.
            put("appInstallTimestamp", if (installTimestamp != -1L) installTimestamp / 1000 else installTimestamp)
            put(
                "appVersion", appInfo.version,
            )
            put(
                "appBuild", appInfo.build,
            )
            put(
                "appLang", appInfo.lang,
            )

            // Memory still available to this process: the heap ceiling minus what is in use now,
            // for example max 512 MB, total 200 MB, free 50 MB gives used 150 MB and 362 MB
            // reported.
            val runtime = Runtime.getRuntime()
            val usedMem = runtime.totalMemory() - runtime.freeMemory()
            val freeMem = runtime.maxMemory() - usedMem
            put("deviceFreeAppRam", freeMem)

            put("deviceModel", deviceInfo.deviceModel)
            put("deviceManufacturer", deviceInfo.manufacturer)
            put("deviceCodename", deviceInfo.deviceCodeName)
            put("deviceScreenHeight", deviceInfo.screenHeight)
            put("deviceScreenWidth", deviceInfo.screenWidth)
            put("deviceHasTouchscreen", deviceInfo.hasTouchscreen)
            put("deviceScreenDensity", deviceInfo.screenDensity)
            put("deviceSystemVolume", deviceInfo.volumePercent)
            put("osName", "Android")
            put("deviceIsRooted", deviceInfo.isRooted)

            put("deviceUserAgent", deviceInfo.userAgent)
            put("deviceOperatorName", deviceInfo.networkOperatorName)
            put("deviceOperatorPlmn", deviceInfo.networkOperatorPlmn)
            put("osVersion", deviceInfo.osVersion)
            put("osLang", deviceInfo.language)
            put("osTimezone", deviceInfo.timeZoneOffset)
            put("deviceScreenOrientation", deviceInfo.context.resources.orientationOf().orientation)
            put("deviceConnectionType", deviceInfo.connectionType)
            put("deviceCellConnectionType", deviceInfo.networkType)
            put("deviceUiMode", deviceInfo.uiMode)
            put("webviewEnabled", deviceInfo.isWebViewAvailable)

            put("deviceMaxRam", deviceInfo.totalMemory)
            // If the ActivityManager cannot be obtained, deviceFreeRam falls back to 0L instead of
            // being omitted.
            val activityManager = ContextCompat.getSystemService(deviceInfo.context, ActivityManager::class.java)
            put(
                "deviceFreeRam", activityManager?.let {
                    val info = ActivityManager.MemoryInfo()
                    it.getMemoryInfo(info)
                    info.availMem
                } ?: 0L,
            )

            put("envTcfGdprApplies", consentManager.isGdprApplies)

            val sharedPrefs = consentManager.preferences
            // Prefers the IAB TCF v2 key, falls back to the older IABConsent key, and sends an
            // empty string when neither is stored.
            put(
                "envTcfConsentString", sharedPrefs.getString(
                    "IABTCF_TCString", sharedPrefs.getString(
                        "IABConsent_ConsentString", null,
                    ),
                ) ?: "",
            )
            put(
                "envGppSectionsApplies", sharedPrefs.getString(
                    "IABGPP_GppSID", null,
                ) ?: "",
            )
            put(
                "envUsPrivacyConsentString", sharedPrefs.getString(
                    "IABUSPrivacy_String", null,
                ) ?: "",
            )
            put(
                "envGppConsentString", sharedPrefs.getString(
                    "IABGPP_HDR_GppString", null,
                ) ?: "",
            )

            // The session is read once, so all six session fields describe the same snapshot.
            val session = sessionProvider.get()
            put("idSession", session.id)
            put("sessionStart", session.start)
            put("sessionAdsShown", session.adsShown)
            put("sessionAdsErrors", session.adsErrors)
            put("sessionAdsMaxPrice", session.maxPrice)
            put("sessionAdsAvgPrice", session.avgPrice)

            // With no known impression the lastAd keys are left out entirely; with one, only its
            // nullable text fields turn into empty strings.
            val impression = lastKnownImpression.get()
            if (impression != null) {
                put("lastAdPrice", impression.price)
                put("lastAdPrecision", impression.precision ?: "")
                put("lastAdNetworkName", impression.networkName ?: "")
                put("lastAdCustomSdkNetworkName", impression.customSdkNetworkName ?: "")
                put("lastAdTs", impression.ts)
            }

            // withContext works here because buildMap is inline, so this lambda runs inside the
            // suspending caller; both time reads run on the limited IO dispatcher.
            put("tsLastServer", withContext(Threading.limitedIoDispatcher.value) { readServerTime(networkStatsProvider) })
            put("tsLastClient", withContext(Threading.limitedIoDispatcher.value) { readClientTime(networkStatsProvider) })

            // The country key is omitted when the store returns null or an empty string.
            if (!countryGms.isNullOrEmpty()) {
                put("deviceCountryGms", countryGms)
            }

            // deviceHasGms is always sent, but GAID and ASID are fetched only when the provider is
            // available, and each id key is omitted when its fetch returns null.
            val hasGaid = deviceInfo.idProviders.isProviderAvailable(IdType.GAID)
            put("deviceHasGms", hasGaid)
            if (hasGaid) {
                val gaidInfo = deviceInfo.idProviders.fetchProviderValue(IdType.GAID)
                if (gaidInfo != null) {
                    put("deviceGaid", gaidInfo.id)
                    put("appLatStatus", gaidInfo.limited)
                }

                val asidInfo = deviceInfo.idProviders.fetchProviderValue(IdType.ASID)
                if (asidInfo != null) {
                    put("deviceAsid", asidInfo.id)
                }
            }

            // Same pattern for the OAID provider: the flag is always present, OAID and ODID only
            // when available and non-null.
            val hasOaid = deviceInfo.idProviders.isProviderAvailable(IdType.OAID)
            put("deviceHasHms", hasOaid)
            if (hasOaid) {
                val oaidInfo = deviceInfo.idProviders.fetchProviderValue(IdType.OAID)
                if (oaidInfo != null) {
                    put("deviceOaid", oaidInfo.id)
                    put("appLatStatusHms", oaidInfo.limited)
                }

                val odidInfo = deviceInfo.idProviders.fetchProviderValue(IdType.ODID)
                if (odidInfo != null) {
                    put("deviceOdid", odidInfo.id)
                }
            }

            val hasAfid = deviceInfo.idProviders.isProviderAvailable(IdType.AFID)
            put("deviceHasAf", hasAfid)
            // Returning from the builder keeps everything already put, so any new key added below
            // this point is skipped on devices without the AFID provider.
            if (!hasAfid) {
                return@buildMap
            }

            val afidInfo = deviceInfo.idProviders.fetchProviderValue(IdType.AFID)
            if (afidInfo != null) {
                put("deviceAfid", afidInfo.id)
                put("appLatStatusAf", afidInfo.limited)
            }
        }
    }

    /**
     * Holds the static steps that write into a RequestBuilder; they reach the factory's fields
     * through the instance passed in.
     */
    companion object {

        /**
         * Only BRAVIRIA requests get an idRequest. Each call makes a new UUID, so calling it
         * twice replaces the earlier id.
         */
        fun withRequestId(source: ApiRequest): ApiRequest {
            if (source.target != ApiTarget.BRAVIRIA) {
                return source
            }

            return RequestBuilder(source).run {
                setRequestId(this)
                ApiRequest(this)
            }
        }

        /**
         * Overwrites any idRequest already in the data map.
         */
        private fun setRequestId(builder: RequestBuilder) {
            builder.data["idRequest"] = UUID.randomUUID().toString()
        }

        /**
         * Writes appKey into both the root and the data map, then adds env, app and conf under
         * data; it does not touch the request's target.
         */
        private fun populateRequest(
            factory: RequestFactory,
            env: Map<String, Any?>,
            mrgsId: AdIdInfo?,
            builder: RequestBuilder,
        ) {
            builder.root["appKey"] = factory.appKey

            builder.data["appKey"] = factory.appKey
            builder.data["env"] = env
            // The pairs are spread into a mutable map; nullable strings become "", while gender is
            // sent by its id and age, booleans and the mediation privacy string are passed as they
            // are.
            builder.data["app"] = arrayOf(
                "idAppUser" to (factory.userInfo.resolveMrgsUserId() ?: ""),
                "appUserEmail" to (factory.userInfo.email ?: ""),
                "idAppUserMyGames" to (factory.userInfo.resolveMyGamesId() ?: ""),
                "appUserGender" to factory.userInfo.gender.id,
                "appUserAge" to factory.userInfo.age,
                "deviceMrgsId" to (mrgsId?.id ?: ""),
                "deviceAndroidId" to (factory.params.deviceAndroidId ?: ""),
                "deviceImei" to (factory.params.deviceImei ?: ""),
                "deviceMac" to (factory.params.deviceMac ?: ""),
                "appConsentString" to (factory.params.consentString ?: ""),
                "appTcfGdprApplies" to factory.params.tcfGdprApplies,
                "appTcfConsentString" to (factory.params.tcfConsentString ?: ""),
                "appGppSectionsApplies" to (factory.params.gppSectionsApplies ?: ""),
                "appGppConsentString" to (factory.params.gppConsentString ?: ""),
                "appUsPrivacyConsentString" to (factory.params.usPrivacyConsentString ?: ""),
                "appIsAgeRestrictedUser" to factory.params.isAgeRestrictedUser,
                "mediationConsentString" to (factory.mediationSettings.consentString ?: ""),
                "mediationUsPrivacyConsentString" to factory.mediationSettings.usPrivacyConsentString,
                "mediationTcfGdprApplies" to factory.mediationSettings.tcfGdprApplies,
                "mediationIsAgeRestrictedUser" to factory.mediationSettings.isAgeRestrictedUser,
            ).let { mutableMapOf(*it) }

            // Every remoteConfig value falls back to a fixed default when the remote config or
            // that entry is null, so conf always has the same set of keys.
            builder.data["conf"] = JSONObject().apply {
                put("debugEnabled", factory.config.isDebugEnabled)
                put("debugRemoteEnabled", factory.config.remoteConfig?.debugRemoteEnabled?.value ?: false)
                put("apiHost", factory.config.apiHost)
                put("apiUrlPrefix", factory.config.apiUrlPrefix)
                put("sessionTimeout", factory.config.sessionTimeout)
                put("prefetchTimeout", factory.config.prefetchTimeout)
                put("backgroundUrlTimeout", factory.config.remoteConfig?.backgroundUrlTimeout?.value ?: 60000L)
                put("eventsTimeout", factory.config.remoteConfig?.eventsTimeout?.value ?: 60000L)
                put("eventsMaxRetries", factory.config.remoteConfig?.eventsMaxRetries?.value ?: 100)
                put("eventsRetryTimeout", factory.config.remoteConfig?.eventsRetryTimeout?.value ?: 120_000L)
                put(
                    "eventsBackgroundUrlErrorsEnabled",
                    factory.config.remoteConfig?.eventsBackgroundUrlErrorsEnabled?.value ?: false,
                )
                put("eventsErrorServerCallEnabled", factory.config.remoteConfig?.eventsErrorServerCallEnabled?.value ?: false)
                put("eventsIsViewEnabled", factory.config.remoteConfig?.eventsIsViewEnabled?.value ?: false)
                // eventsTemplateReadyTimeout is taken from config.requestTimeout, not from remote
                // config.
                put("eventsTemplateReadyTimeout", factory.config.requestTimeout)
                put("prefetchFileRequestRetries", factory.config.remoteConfig?.prefetchFileRequestRetries?.value ?: 2)
                put("prefetchFileRequestTimeout", factory.config.remoteConfig?.prefetchFileRequestTimeout?.value ?: 60_000L)
                put("adCacheFileRequestRetries", factory.config.remoteConfig?.adCacheFileRequestRetries?.value ?: 4)
                put("adCacheFileRequestTimeout", factory.config.remoteConfig?.adCacheFileRequestTimeout?.value ?: 120_000L)

                put("omidPartnerName", factory.config.remoteConfig?.omidPartnerName?.value ?: "Braviria")
                put(
                    "omidPartnerVersion",
                    factory.config.remoteConfig?.omidPartnerVersion?.value ?: "1.5.0",
                )

                // Copied last, so any key in the sanitized remote JSON replaces the value of the
                // same name set above; an absent remote config adds nothing.
                val remainingJson = factory.config.remoteConfig?.sanitizedJson?.value ?: JSONObject()
                val keys = remainingJson.keys()
                while (keys.hasNext()) {
                    val key = keys.next()
                    put(key, remainingJson[key])
                }
            }
        }
    }
}
