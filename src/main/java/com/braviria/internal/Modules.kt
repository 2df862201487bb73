/*
 * Provider classes that AppComponent wires into the SDK's object graph. Each get() asks its own
 * providers for their values at that moment and passes them to one constructor or factory
 * function, so the order objects are built in follows these dependencies. For example,
 * MessageSender needs DeviceInfo, the HTTP client, both request factories, the response factory
 * and QueueStorage. Ids that could not be made are dropped when the registry is built, and the
 * sending queue gets a coroutine context of its own.
 */
package com.braviria.internal

import android.content.Context
import android.content.SharedPreferences
import android.content.res.AssetManager
import com.braviria.BraviriaConfig
import com.braviria.BraviriaParams

import javax.inject.Provider
import io.ktor.client.HttpClient
import java.io.File
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.SupervisorJob

// The factories AppComponent wires: each builds one object from the providers it is given.

internal class PrefsModule(
    private val module: ProviderFactory,
    private val context: Provider<Context>,
) : Provider<Lazy<SharedPreferences>> {
    override fun get() = lazyPrefs(context.get())
}

internal class ConfigModule(
    private val module: ProviderFactory,
    private val config: Provider<BraviriaConfig>,
) : Provider<ConfigResolver> {
    /**
     * Built straight from the app's BraviriaConfig; no remote values are merged in at this point.
     */
    override fun get() = ConfigResolver(config.get())
}

internal class GaidModule(private val module: ProviderFactory, private val context: Provider<Context>) :
    Provider<GaidProvider?> {
    /**
     * Nullable: createGaidProvider may give null, and ProviderRegistryModule then leaves that id
     * out. The five id modules below follow the same pattern.
     */
    override fun get() = createGaidProvider(context.get())
}

internal class OaidModule(private val module: ProviderFactory, private val context: Provider<Context>) :
    Provider<OaidProvider?> {
    override fun get() = createOaidProvider(context.get())
}

internal class OdidModule(private val module: ProviderFactory, private val context: Provider<Context>) :
    Provider<OdidProvider?> {
    override fun get() = createOdidProvider(context.get())
}

internal class OpenUdidModule(private val module: ProviderFactory, private val context: Provider<Context>) :
    Provider<OpenUdidProvider?> {
    override fun get() = createOpenUdidProvider(context.get())
}

internal class AsidModule(private val module: ProviderFactory, private val context: Provider<Context>) :
    Provider<AsidProvider?> {
    override fun get() = createAsidProvider(context.get())
}

internal class AfidModule(private val module: ProviderFactory, private val context: Provider<Context>) :
    Provider<AfidProvider?> {
    override fun get() = createAfidProvider(context.get())
}

/**
 * A provider that could not be built is left out of the registry.
 */
internal class ProviderRegistryModule(
    private val module: ProviderFactory,
    private val gaid: Provider<GaidProvider?>,
    private val oaid: Provider<OaidProvider?>,
    private val odid: Provider<OdidProvider?>,
    private val openUdid: Provider<OpenUdidProvider?>,
    private val asid: Provider<AsidProvider?>,
    private val afid: Provider<AfidProvider?>,
) : Provider<ProviderRegistry> {
    override fun get(): ProviderRegistry {
        // A LinkedHashMap keeps insertion order, so the registry lists the ids as GAID, OAID,
        // ODID, MRGS_DEVICE_ID, ASID, AFID, skipping missing ones. For example, with only GAID and
        // ASID available it holds two entries, in that order.
        val providers = LinkedHashMap<IdType, AdIdProvider>()
        gaid.get()?.let { providers[IdType.GAID] = it }
        oaid.get()?.let { providers[IdType.OAID] = it }
        odid.get()?.let { providers[IdType.ODID] = it }
        // The OpenUdid provider is registered under the MRGS_DEVICE_ID key.
        openUdid.get()?.let { providers[IdType.MRGS_DEVICE_ID] = it }
        asid.get()?.let { providers[IdType.ASID] = it }
        afid.get()?.let { providers[IdType.AFID] = it }
        return ProviderRegistry(providers)
    }
}

internal class GoogleStoreModule(private val module: ProviderFactory, private val context: Provider<Context>) :
    Provider<GoogleStore> {
    override fun get() = GoogleStore(context.get())
}

internal class DeviceInfoModule(
    private val module: ProviderFactory,
    private val context: Provider<Context>,
    private val params: Provider<BraviriaParams>,
    private val registry: Provider<ProviderRegistry>,
    private val googleStore: Provider<GoogleStore>,
) : Provider<DeviceInfo> {
    /**
     * Asks for the id registry and GoogleStore first, so DeviceInfo depends on all six id modules.
     */
    override fun get() = DeviceInfo(context.get(), params.get(), registry.get(), googleStore.get())
}

internal class HttpClientModule(private val factory: AdsFactory) : Provider<HttpClient> {
    /**
     * The HTTP client comes from AdsFactory rather than a ProviderFactory; the file downloader,
     * requester and cache modules take the same factory.
     */
    override fun get() = factory.createHttpClient()
}

internal class MediationSettingsModule(private val module: ProviderFactory) : Provider<MediationSettings> {
    /**
     * MediationSettings is a Kotlin object, so every call returns the same instance and the
     * privacy values set on it are shared across the SDK.
     */
    override fun get() = MediationSettings
}

internal class AppInfoModule(
    private val module: ProviderFactory,
    private val context: Provider<Context>,
    private val prefs: Provider<Lazy<SharedPreferences>>,
) : Provider<AppInfo> {
    /**
     * AppInfo gets the preferences still wrapped in Lazy and opens them only when it first reads
     * instanceId.
     */
    override fun get() = AppInfo(context.get(), prefs.get())
}

internal class UserInfoModule(
    private val module: ProviderFactory,
    private val params: Provider<BraviriaParams>,
) : Provider<UserInfo> {
    override fun get() = UserInfo(params.get())
}

/**
 * The app's default preferences, where consent tools keep the IAB strings.
 */
internal class ConsentPrefsModule(private val module: ProviderFactory, private val context: Provider<Context>) :
    Provider<Lazy<SharedPreferences>> {
    override fun get() = lazyPrefs(context.get())
}

internal class ConsentManagerModule(
    private val module: ProviderFactory,
    private val prefs: Provider<Lazy<SharedPreferences>>,
) : Provider<ConsentManager> {
    /**
     * ConsentManager reads the IAB keys from these preferences, which ConsentPrefsModule gives as
     * the app's default ones.
     */
    override fun get() = ConsentManager(prefs.get())
}

internal class SessionModule(
    private val module: ProviderFactory,
    private val config: Provider<ConfigResolver>,
    private val eventTracker: Provider<EventTracker>,
    private val prefs: Provider<Lazy<SharedPreferences>>,
) : Provider<SessionManager> {
    /**
     * SessionManager needs EventTracker, which in turn needs MessageSender, so building a session
     * manager pulls in the sending queue.
     */
    override fun get() = SessionManager(config.get(), eventTracker.get(), prefs.get())
}

internal class NetworkStatsModule(
    private val module: ProviderFactory,
    private val prefs: Provider<Lazy<SharedPreferences>>,
) : Provider<NetworkStatsProvider> {
    override fun get() = NetworkStatsProvider(prefs.get())
}

internal class RequestFactoryModule(
    private val module: ProviderFactory,
    private val appKey: Provider<String>,
    private val config: Provider<ConfigResolver>,
    private val params: Provider<BraviriaParams>,
    private val mediationSettings: Provider<MediationSettings>,
    private val appInfo: Provider<AppInfo>,
    private val deviceInfo: Provider<DeviceInfo>,
    private val userInfo: Provider<UserInfo>,
    private val consentManager: Provider<ConsentManager>,
    private val sessionManager: Provider<SessionManager>,
    private val networkStats: Provider<NetworkStatsProvider>,
) : Provider<RequestFactory> {
    /**
     * sessionManager is passed as the provider itself, unlike every other argument, which is
     * resolved to an instance here.
     */
    override fun get() = createRequestFactory(
        appKey.get(), config.get(), params.get(), mediationSettings.get(), appInfo.get(),
        deviceInfo.get(), userInfo.get(), consentManager.get(), sessionManager, networkStats.get()
    )
}

internal class HttpRequestFactoryModule(
    private val module: ProviderFactory,
    private val config: Provider<ConfigResolver>,
    private val deviceInfo: Provider<DeviceInfo>,
) : Provider<HttpRequestFactory> {
    override fun get() = HttpRequestFactory(config.get(), deviceInfo.get())
}

internal class ResponseFactoryModule(
    private val module: ProviderFactory,
    private val networkStats: Provider<NetworkStatsProvider>,
) : Provider<ResponseFactory> {
    /**
     * ResponseFactory takes NetworkStatsProvider through the same kind of provider as
     * RequestFactory, so both work from the stored server time and delay.
     */
    override fun get() = ResponseFactory(networkStats.get())
}

internal class QueueStorageModule(private val module: ProviderFactory, private val context: Provider<Context>) :
    Provider<QueueStorage> {
    override fun get() = QueueStorage(context.get())
}

internal class SendingQueueModule(
    private val module: ProviderFactory,
    private val deviceInfo: Provider<DeviceInfo>,
    private val httpClient: Provider<HttpClient>,
    private val enricher: Provider<RequestFactory>,
    private val requestFactory: Provider<HttpRequestFactory>,
    private val responseFactory: Provider<ResponseFactory>,
    private val storage: Provider<QueueStorage>,
) : Provider<MessageSender> {
    /**
     * Each MessageSender gets its own context. The SupervisorJob keeps one failed child coroutine
     * from cancelling the others, the name labels its coroutines, and the work runs on the default
     * dispatcher.
     */
    override fun get() = MessageSender(
        deviceInfo.get(), httpClient.get(), enricher.get(), requestFactory.get(), responseFactory.get(),
        storage.get(), SupervisorJob() + CoroutineName("MessageSender") + Threading.defaultDispatcher.value
    )
}

internal class EventTrackerModule(
    private val module: ProviderFactory,
    private val config: Provider<ConfigResolver>,
    private val sendingQueue: Provider<MessageSender>,
) : Provider<EventTracker> {
    override fun get() = EventTracker(config.get(), sendingQueue.get())
}

internal class FileDownloaderModule(private val factory: AdsFactory, private val httpClient: Provider<HttpClient>) :
    Provider<FileDownloader> {
    /**
     * The downloader shares the HTTP client provider with the requester and the sending queue.
     */
    override fun get() = FileDownloader(httpClient.get())
}

internal class MessageRequesterModule(
    private val factory: AdsFactory,
    private val httpClient: Provider<HttpClient>,
    private val enricher: Provider<RequestFactory>,
    private val requestFactory: Provider<HttpRequestFactory>,
    private val responseFactory: Provider<ResponseFactory>,
    private val eventTracker: Provider<EventTracker>,
) : Provider<MessageRequester> {
    override fun get(): MessageRequester {
        // The tracker is resolved once, and its trackError is handed to the requester wrapped in
        // an ErrorDetectListener.
        val tracker = eventTracker.get()
        return MessageRequester(
            httpClient.get(), enricher.get(), requestFactory.get(), responseFactory.get(),
            ErrorDetectListener(tracker::trackError)
        )
    }
}

internal class AdCacheManagerModule(
    private val factory: AdsFactory,
    private val context: Provider<Context>,
    private val prefs: Provider<Lazy<SharedPreferences>>,
    private val config: Provider<ConfigResolver>,
    private val eventTracker: Provider<EventTracker>,
    private val fileLoader: Provider<FileDownloader>,
    private val requester: Provider<MessageRequester>,
    private val sendingQueue: Provider<MessageSender>,
) : Provider<AdCacheManager> {
    /**
     * The cache manager takes both the requester and the sending queue, so building it resolves
     * the whole network stack as well.
     */
    override fun get() = AdCacheManager(
        context.get(), prefs.get(), config.get(), eventTracker.get(), fileLoader.get(), requester.get(),
        sendingQueue.get()
    )
}

internal class AdsCenterModule(private val module: AppModule, private val cacheManager: Provider<AdCacheManager>) :
    Provider<AdsCenter> {
    override fun get() = AdsCenter(cacheManager.get())
}

/**
 * The stored local config is the SDK's own preferences.
 */
internal class ConfigPrefsModule(
    private val module: ProviderFactory,
    private val prefs: Provider<Lazy<SharedPreferences>>,
) : Provider<Lazy<SharedPreferences>> {
    /**
     * Passes the given preferences through unchanged; it only gives the stored config a binding of
     * its own.
     */
    override fun get() = prefs.get()
}

internal class ConfigManagerModule(
    private val module: ProviderFactory,
    private val config: Provider<ConfigResolver>,
    private val requester: Provider<MessageRequester>,
    private val source: Provider<Lazy<SharedPreferences>>,
) : Provider<ConfigManager> {
    /**
     * ConfigManager keeps the requester and the source preferences next to the resolver, and sets
     * up its own coroutine scope when constructed.
     */
    override fun get() = ConfigManager(config.get(), requester.get(), source.get())
}

internal class OmidManagerModule(private val module: ProviderFactory) : Provider<OmidManager> {
    override fun get() = OmidManager()
}

internal class TimeModule(private val module: ProviderFactory) : Provider<() -> Long> {
    /**
     * A reference to System.currentTimeMillis, so each call gives the current time in
     * milliseconds.
     */
    override fun get(): () -> Long = System::currentTimeMillis
}

/**
 * The folder cached ads are kept in.
 */
internal class AdsDirModule(private val module: ProviderFactory, private val context: Provider<Context>) :
    Provider<File> {
    /**
     * getDir creates the private app_braviria folder if it is missing; resolve only builds the
     * path of ads inside it and does not create that folder.
     */
    override fun get(): File = context.get().getDir("braviria", Context.MODE_PRIVATE).resolve("ads")
}

internal class AssetManagerModule(private val factory: AdsFactory, private val context: Provider<Context>) :
    Provider<AssetManager> {
    override fun get(): AssetManager = context.get().assets
}

internal class AdCacheSourceModule(
    private val factory: AdsFactory,
    private val adsDir: Provider<File>,
    private val eventTracker: Provider<EventTracker>,
    private val assets: Provider<AssetManager>,
    private val fileLoader: Provider<FileDownloader>,
) : Provider<AdCacheSource> {
    override fun get() = factory.createAdCacheSource(adsDir.get(), eventTracker.get(), assets.get(), fileLoader.get())
}

internal class AdsRepository(private val module: AppModule, private val source: Provider<AdCacheSource>) :
    Provider<AdCacheSource> {
    override fun get() = source.get()
}
