package com.braviria.internal

import android.app.Application
import android.content.Context
import com.braviria.BraviriaConfig
import com.braviria.BraviriaParams
import dagger.internal.DelegateFactory
import dagger.internal.DoubleCheck
import dagger.internal.InstanceFactory
import dagger.internal.Preconditions

/**
 * Hand-wired dependency graph. InstanceFactory wraps values that already exist.
 * DoubleCheck.provider creates each object lazily, once per component.
 */
internal class AppComponent(
    coreModule: ProviderFactory,
    adsFactory: AdsFactory,
    appModule: AppModule,
    appCode: String,
    application: Application,
    appContext: Context,
    appConfig: BraviriaConfig,
    appParams: BraviriaParams
) : DiComponent() {
    
    val self = this
    val coreModule = coreModule
    val context = appContext
    val params = appParams
    val contextFactory = InstanceFactory.create(appContext)
    val contextModule = ContextModule(coreModule, contextFactory)
    val configProvider = DoubleCheck.provider(ConfigModule(coreModule, InstanceFactory.create(appConfig)))
    val paramsFactory = InstanceFactory.create(appParams)
    val repositoryProvider = DoubleCheck.provider(
        RepositoryModule(
            coreModule,
            NetworkModule(coreModule, contextFactory),
            StorageModule(coreModule, contextFactory),
            ClockModule(coreModule, contextFactory),
            ThreadModule(coreModule, contextFactory),
            CacheModule(coreModule, contextFactory),
            IdModule(coreModule, contextFactory)
        )
    )
    
    val deviceInfoProvider = DoubleCheck.provider(
        EventModule(
            coreModule,
            contextFactory,
            paramsFactory,
            repositoryProvider,
            DoubleCheck.provider(PrefsModule(coreModule, contextFactory))
        )
    )
    val adsFactoryProvider = DoubleCheck.provider(AdsFactoryModule(adsFactory))
    val keyFactory = InstanceFactory.create(appCode)
    val cacheProvider = DoubleCheck.provider(CacheProviderModule(coreModule))
    val appInfoProvider = DoubleCheck.provider(AppInfoModule(coreModule, contextFactory, contextModule))
    val storageProvider = DoubleCheck.provider(StorageProviderModule(coreModule, paramsFactory))
    val networkProvider = DoubleCheck.provider(NetworkProviderModule(coreModule, FileModule(coreModule, contextFactory)))
    
    /**
     * Placeholder that breaks the cycle: threadPoolProvider needs the event tracker, which is
     * built from sendingQueueProvider further down. It must be filled in before anything calls get
     * on it.
     */
    val eventTrackerDelegate = DelegateFactory<EventTracker>()
    val threadPoolProvider = DoubleCheck.provider(
        SessionModule(coreModule, configProvider, eventTrackerDelegate, contextModule)
    )
    
    val cacheSourceProvider = DoubleCheck.provider(CacheSourceModule(coreModule, contextModule))
    val trackingModule = TrackingModule(
        coreModule,
        keyFactory,
        configProvider,
        paramsFactory,
        cacheProvider,
        appInfoProvider,
        deviceInfoProvider,
        storageProvider,
        networkProvider,
        threadPoolProvider,
        cacheSourceProvider
    )
    val sendingModule = SendingModule(coreModule, configProvider, deviceInfoProvider)
    val cacheSourceModule = CacheSourceBinding(coreModule, cacheSourceProvider)
    val sendingQueueProvider = DoubleCheck.provider(
        SendingQueueModule(
            coreModule,
            deviceInfoProvider,
            adsFactoryProvider,
            trackingModule,
            sendingModule,
            cacheSourceModule,
            SessionProviderModule(coreModule, contextFactory)
        )
    )
    
    init {
        // Runs after every property declared above, since Kotlin initializes properties and init
        // blocks in source order. Dagger's DelegateFactory rejects a second setDelegate.
        DelegateFactory.setDelegate(
            eventTrackerDelegate,
            DoubleCheck.provider(AdsCenterBinding(coreModule, configProvider, sendingQueueProvider))
        )
    }
    
    val adsConfigModule = AdsConfigModule(adsFactory, adsFactoryProvider)
    val omidProvider = DoubleCheck.provider(
        OmidModule(
            adsFactory,
            adsFactoryProvider,
            trackingModule,
            sendingModule,
            cacheSourceModule,
            eventTrackerDelegate
        )
    )
    val adsModule = AdsModule(
        adsFactory,
        contextFactory,
        contextModule,
        configProvider,
        eventTrackerDelegate,
        adsConfigModule,
        omidProvider,
        sendingQueueProvider
    )
    /**
     * BaseAdvertising reads its AdsCenter from this same provider.
     */
    val adsCenterProvider = DoubleCheck.provider(AdsCenterModule(appModule, adsModule))
    val configManagerProvider = DoubleCheck.provider(
        ConfigManagerModule(
            coreModule,
            configProvider,
            omidProvider,
            ConfigModuleBinding(coreModule, contextModule)
        )
    )
    val omidManagerProvider = DoubleCheck.provider(OmidManagerModule(coreModule))
    val clockProvider = DoubleCheck.provider(TimeModule(coreModule))
    val applicationFactory = InstanceFactory.create(application)
    
    val fileStorage = FileStorage(coreModule, contextFactory)
    val adsRepository = AdsRepository(
        appModule,
        AdsRepositoryModule(
            adsFactory,
            fileStorage,
            eventTrackerDelegate,
            AdsRepositoryBinding(adsFactory, contextFactory),
            adsConfigModule
        )
    )
    
    /**
     * Providers return the same instances on every call. Only remoteLogger is created anew for
     * each inject.
     */
    override fun inject(instance: BraviriaImpl) {
        instance.adsCenter = adsCenterProvider.get() as AdsCenter
        instance.appInfo = appInfoProvider.get() as AppInfo
        instance.configManager = configManagerProvider.get() as ConfigManager
        instance.eventTracker = eventTrackerDelegate.get()
        instance.omidManager = omidManagerProvider.get() as OmidManager
        instance.sessionManager = threadPoolProvider.get() as SessionManager
        instance.sendingQueue = sendingQueueProvider.get() as MessageSender
        instance.remoteLogger = Preconditions.checkNotNullFromProvides(RemoteLogger(sendingQueueProvider.get() as MessageSender))
    }
}
