/*
 * Builds the SDK's object graph by hand, wrapping each module in a Dagger factory.
 * DoubleCheck.provider makes a module's product a lazily created singleton, and InstanceFactory
 * wraps the values passed into the constructor. Properties and the init block run in declaration
 * order, so each factory can only take factories declared above it. The one cycle, where the
 * session manager needs the event tracker and the tracker needs the sending queue, is closed
 * through eventTrackerDelegate. inject then copies the shared instances into BraviriaImpl.
 */
package com.braviria.internal

import android.app.Application
import android.content.Context
import com.braviria.BraviriaConfig
import com.braviria.BraviriaParams
import dagger.internal.DelegateFactory
import dagger.internal.DoubleCheck
import dagger.internal.InstanceFactory
import dagger.internal.Preconditions

internal class AppComponent(
    coreModule: ProviderFactory,
    adsFactory: AdsFactory,
    appModule: AppModule,
    appKey: String,
    application: Application,
    appContext: Context,
    appConfig: BraviriaConfig,
    appParams: BraviriaParams
) : DiComponent() {
    
    val self = this
    val coreModule = coreModule
    val context = appContext
    val params = appParams
    /**
     * One context factory is shared by every module below that needs a Context.
     */
    val contextFactory = InstanceFactory.create(appContext)
    val prefsModule = PrefsModule(coreModule, contextFactory)
    /**
     * Memoized, so the session manager, request factory, event tracker and config manager all see
     * the same config object.
     */
    val configProvider = DoubleCheck.provider(ConfigModule(coreModule, InstanceFactory.create(appConfig)))
    val paramsFactory = InstanceFactory.create(appParams)
    /**
     * Only the registry is memoized; the six identifier modules are passed in as plain factories.
     */
    val providerRegistryProvider = DoubleCheck.provider(
        ProviderRegistryModule(
            coreModule,
            GaidModule(coreModule, contextFactory),
            OaidModule(coreModule, contextFactory),
            OdidModule(coreModule, contextFactory),
            OpenUdidModule(coreModule, contextFactory),
            AsidModule(coreModule, contextFactory),
            AfidModule(coreModule, contextFactory)
        )
    )
    
    val deviceInfoProvider = DoubleCheck.provider(
        DeviceInfoModule(
            coreModule,
            contextFactory,
            paramsFactory,
            providerRegistryProvider,
            DoubleCheck.provider(GoogleStoreModule(coreModule, contextFactory))
        )
    )
    /**
     * The HTTP client comes from adsFactory rather than coreModule, and is shared by the sending
     * queue, file downloader and message requester.
     */
    val httpClientProvider = DoubleCheck.provider(HttpClientModule(adsFactory))
    val appKeyFactory = InstanceFactory.create(appKey)
    val mediationSettingsProvider = DoubleCheck.provider(MediationSettingsModule(coreModule))
    val appInfoProvider = DoubleCheck.provider(AppInfoModule(coreModule, contextFactory, prefsModule))
    val userInfoProvider = DoubleCheck.provider(UserInfoModule(coreModule, paramsFactory))
    val consentManagerProvider = DoubleCheck.provider(ConsentManagerModule(coreModule, ConsentPrefsModule(coreModule, contextFactory)))
    
    /**
     * Placeholder that breaks the cycle: sessionManagerProvider needs the event tracker, which is
     * built from sendingQueueProvider further down. It must be filled in before anything calls get
     * on it.
     */
    val eventTrackerDelegate = DelegateFactory<EventTracker>()
    val sessionManagerProvider = DoubleCheck.provider(
        SessionModule(coreModule, configProvider, eventTrackerDelegate, prefsModule)
    )
    
    val networkStatsProvider = DoubleCheck.provider(NetworkStatsModule(coreModule, prefsModule))
    /**
     * Not wrapped in DoubleCheck, so any caching of the request factory rests with the module
     * itself; it is passed to both the sending queue and the message requester.
     */
    val requestFactoryModule = RequestFactoryModule(
        coreModule,
        appKeyFactory,
        configProvider,
        paramsFactory,
        mediationSettingsProvider,
        appInfoProvider,
        deviceInfoProvider,
        userInfoProvider,
        consentManagerProvider,
        sessionManagerProvider,
        networkStatsProvider
    )
    val httpRequestFactoryModule = HttpRequestFactoryModule(coreModule, configProvider, deviceInfoProvider)
    val responseFactoryModule = ResponseFactoryModule(coreModule, networkStatsProvider)
    /**
     * Declared after sessionManagerProvider, so the event tracker built from this queue cannot be
     * a plain earlier property.
     */
    val sendingQueueProvider = DoubleCheck.provider(
        SendingQueueModule(
            coreModule,
            deviceInfoProvider,
            httpClientProvider,
            requestFactoryModule,
            httpRequestFactoryModule,
            responseFactoryModule,
            QueueStorageModule(coreModule, contextFactory)
        )
    )
    
    /**
     * Must run after sendingQueueProvider is assigned; the modules declared below only store
     * eventTrackerDelegate, and get is first called on it from inject.
     */
    init {
        DelegateFactory.setDelegate(
            eventTrackerDelegate,
            DoubleCheck.provider(EventTrackerModule(coreModule, configProvider, sendingQueueProvider))
        )
    }
    
    val fileDownloaderModule = FileDownloaderModule(adsFactory, httpClientProvider)
    val messageRequesterProvider = DoubleCheck.provider(
        MessageRequesterModule(
            adsFactory,
            httpClientProvider,
            requestFactoryModule,
            httpRequestFactoryModule,
            responseFactoryModule,
            eventTrackerDelegate
        )
    )
    /**
     * Combines the downloader, message requester and sending queue for ad caching; the ads center
     * below is built on it.
     */
    val cacheManagerModule = AdCacheManagerModule(
        adsFactory,
        contextFactory,
        prefsModule,
        configProvider,
        eventTrackerDelegate,
        fileDownloaderModule,
        messageRequesterProvider,
        sendingQueueProvider
    )
    val adsCenterProvider = DoubleCheck.provider(AdsCenterModule(appModule, cacheManagerModule))
    val configManagerProvider = DoubleCheck.provider(
        ConfigManagerModule(
            coreModule,
            configProvider,
            messageRequesterProvider,
            ConfigPrefsModule(coreModule, prefsModule)
        )
    )
    val omidManagerProvider = DoubleCheck.provider(OmidManagerModule(coreModule))
    val clockProvider = DoubleCheck.provider(TimeModule(coreModule))
    val applicationFactory = InstanceFactory.create(application)
    
    val adsDirModule = AdsDirModule(coreModule, contextFactory)
    /**
     * Built directly when the component is constructed, not behind a provider.
     */
    val adsRepository = AdsRepository(
        appModule,
        AdCacheSourceModule(
            adsFactory,
            adsDirModule,
            eventTrackerDelegate,
            AssetManagerModule(adsFactory, contextFactory),
            fileDownloaderModule
        )
    )
    
    /**
     * Each DoubleCheck get returns the same instance on every call, and the casts throw
     * ClassCastException if a module yields another type. The remote logger is created anew on
     * each call, but it wraps the shared sending queue.
     */
    override fun inject(instance: BraviriaImpl) {
        instance.adsCenter = adsCenterProvider.get() as AdsCenter
        instance.appInfo = appInfoProvider.get() as AppInfo
        instance.configManager = configManagerProvider.get() as ConfigManager
        instance.eventTracker = eventTrackerDelegate.get()
        instance.omidManager = omidManagerProvider.get() as OmidManager
        instance.sessionManager = sessionManagerProvider.get() as SessionManager
        instance.sendingQueue = sendingQueueProvider.get() as MessageSender
        instance.remoteLogger = Preconditions.checkNotNullFromProvides(RemoteLogger(sendingQueueProvider.get() as MessageSender))
    }
}
