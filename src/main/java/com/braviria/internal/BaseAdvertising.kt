/*
 * Shared base for ad formats, pairing a session state with the loaded AdSession. loadAdvertising
 * checks SDK init and WebView support, then passes the request to AdsCenter; onLoadResult stores
 * the bid and moves to READY or ERROR, posting the callback on the main thread. show checks state
 * and memory under the object's lock before launching BraviriaActivity with callback, and
 * handleErrorBundle processes a failure coming back. Win and loss notices are each guarded by an
 * AtomicBoolean, so each is sent at most once per instance.
 */
package com.braviria.internal

import android.app.Activity
import android.app.ActivityManager
import android.os.Bundle
import androidx.core.content.ContextCompat
import androidx.core.os.BundleCompat
import com.braviria.Braviria
import com.braviria.ads.AdLoadCallback
import com.braviria.ads.AdRequest
import com.braviria.ads.Advertising
import com.braviria.ads.AptError
import com.braviria.internal.ads.ui.BraviriaActivity
import com.braviria.internal.Threading.runOnMainThread
import com.braviria.internal.utils.isHardwareAccelerated
import java.util.concurrent.atomic.AtomicBoolean

internal abstract class BaseAdvertising : Advertising, DiProvider {
    
    /**
     * Receives results from BraviriaActivity on the main handler; it is passed along in show.
     */
    val callback = AdResultReceiver(this, Threading.mainHandler.value)
    val adsCenter: AdsCenter
    val appInfo: AppInfo
    val deviceInfo: DeviceInfo
    val sessionManager: SessionManager
    
    init {
        // The component from ComponentProvider must be an AppComponent, otherwise construction fails with
        // ClassCastException. Each provider is a DoubleCheck, so these are the same instances
        // handed to BraviriaImpl.
        val component = di as AppComponent
        adsCenter = component.adsCenterProvider.get() as AdsCenter
        appInfo = component.appInfoProvider.get() as AppInfo
        deviceInfo = component.deviceInfoProvider.get() as DeviceInfo
        sessionManager = component.sessionManagerProvider.get() as SessionManager
    }
    
    /**
     * Written in onLoadResult and read in show and the reporting methods, so it is volatile for
     * visibility across threads.
     */
    @Volatile
    var bidInfo: AdSession? = null
    
    @Volatile
    var state = SessionState.NEW
    
    /**
     * Once set by reportWin, no win is sent again, even if bidInfo was still null on that call.
     */
    val isReleased = AtomicBoolean(false)
    /**
     * Chooses in handleErrorBundle whether the error is reported as a win error or as a loss
     * error.
     */
    val isWinner = AtomicBoolean(false)
    val isErrorHandled = AtomicBoolean(false)
    /**
     * Makes reportLoss one-shot.
     */
    val lossReported = AtomicBoolean(false)
    val isLoadStarted = AtomicBoolean(false)
    val isShowStarted = AtomicBoolean(false)
    val isRewarded = AtomicBoolean(false)
    
    var listener: AdShowCallback? = null
    
    abstract val adType: AdFormat
    
    final override val di: DiComponent
        get() = ComponentProvider.component
    
    /**
     * Both must hold, because state and bidInfo are written separately.
     */
    final override fun canShowAd(): Boolean {
        return state == SessionState.READY && bidInfo != null
    }
    
    /**
     * An ad that loaded but was never shown is reported as a SKIP_SHOWING loss. reportWin then
     * marks the session released, and clearing the listener stops later callbacks from reaching
     * it.
     */
    override fun release() {
        synchronized(this) {
            if (state == SessionState.READY) {
                reportLoss(LossReason.SKIP_SHOWING)
            }
            reportWin()
            listener = null
        }
    }
    
    /**
     * Terminal or busy states are rejected in a fixed order before any memory check, and each
     * rejection only notifies the listener.
     */
    final override fun show(activity: Activity) {
        synchronized(this) {
            if (state == SessionState.SHOWING) {
                listener?.notifyDisplayFailed(AlreadyShowingError())
                return
            }
            
            if (state == SessionState.FINISHED) {
                listener?.notifyDisplayFailed(AlreadyFinishedError())
                return
            }
            
            if (state == SessionState.ERROR) {
                listener?.notifyDisplayFailed(FailedBeforeError())
                return
            }
            
            // A missing bid moves the session to ERROR, so later calls get FailedBeforeError instead of
            // NotReadyError.
            val ad = bidInfo
            if (ad == null) {
                state = SessionState.ERROR
                listener?.notifyDisplayFailed(NotReadyError())
                return
            }
            
            // For example, maxMemory 512 MB, totalMemory 200 MB and freeMemory 50 MB give 150 MB
            // used and 362 MB available, so a requiredHeap of 400 MB fails. State stays READY, so
            // show can be tried again.
            val runtime = Runtime.getRuntime()
            val usedMem = runtime.totalMemory() - runtime.freeMemory()
            val availableMem = runtime.maxMemory() - usedMem
            if (availableMem < ad.requiredHeap) {
                listener?.notifyDisplayFailed(ShowError("Not enough app heap memory to show this ad, current: $availableMem, required: ${ad.requiredHeap}"))
                return
            }
            
            // If the ActivityManager service is unavailable, available RAM counts as 0, so any
            // positive requiredRam fails.
            val memInfo = ContextCompat.getSystemService(deviceInfo.context, ActivityManager::class.java)?.let {
                ActivityManager.MemoryInfo().also { info ->
                    it.getMemoryInfo(info)
                }.availMem
            } ?: 0L
            
            if (memInfo < ad.requiredRam) {
                listener?.notifyDisplayFailed(ShowError("Not enough device free ram to show this ad, current: $memInfo, required: ${ad.requiredRam}"))
                return
            }
            
            // SHOWING is set before the activity starts, so a second show call reports
            // AlreadyShowingError.
            state = SessionState.SHOWING
            
            val starter = ContentStarter(
                bidId = ad.bidId,
                settings = ad.settings,
                extras = ad.bundle,
                fragmentClass = ad.fragmentClass,
            )
            
            // Called while still holding the lock, after state is SHOWING.
            BraviriaActivity.start(activity, starter, callback)
        }
    }
    
    @Suppress("UNCHECKED_CAST")
    fun <Advert : Advertising> loadAdvertising(request: AdRequest?, callback: AdLoadCallback<Advert>) {
        val instance = Braviria.getInstance() as BraviriaImpl
        
        if (!instance.initialized.get()) {
            val error = NotInitializedError()
            AdsLogger.ADS.logError(error) { loadErrorMessage() }
            runOnMainThread {
                callback.onAdLoadFailed(error)
            }
            return
        }
        
        if (!deviceInfo.isWebViewAvailable) {
            val error = WebViewUnavailableError()
            AdsLogger.ADS.logError(error) { loadErrorMessageForLoader() }
            runOnMainThread {
                callback.onAdLoadFailed(error)
            }
            return
        }
        
        // Only rewarded and interstitial requests carry the hardware acceleration flag
        val loadRequest = if (adType == AdFormat.REWARDED || adType == AdFormat.INTERSTITIAL) {
            val context = instance.context
            // With no request given, a new one carries only the hardware acceleration flag.
            if (request != null) {
                request.newRequest {
                    isHardwareAccelerated = appInfo.isHardwareAccelerated(context)
                }
            } else {
                AdRequest {
                    isHardwareAccelerated = appInfo.isHardwareAccelerated(context)
                }
            }
        } else {
            request
        }
        
        // Set before loadAd and outside the lock; onLoadResult later moves it to READY or ERROR.
        state = SessionState.LOADING
        instance.adsCenter.loadAd(adType, loadRequest) { session, error ->
            onLoadResult(callback, session, error)
        }
    }
    
    @Suppress("UNCHECKED_CAST")
    private fun <Advert : Advertising> onLoadResult(callback: AdLoadCallback<Advert>, session: AdSession?, error: AptError?) {
        if (error != null) {
            try {
                state = SessionState.ERROR
                runOnMainThread {
                    callback.onAdLoadFailed(error)
                }
            } catch (e: Exception) {
                AdsLogger.ADS.logError(e) { onAdFailedLoadErrorMessage() }
            }
        } else {
            bidInfo = session!!
            state = SessionState.READY
            try {
                runOnMainThread {
                    callback.onAdLoaded(this as Advert)
                }
            } catch (e: Exception) {
                AdsLogger.ADS.logError(e) { onAdLoadedErrorMessage() }
            }
        }
    }
    
    /**
     * The flag is claimed before the bid check, so a call made while bidInfo is null uses up the
     * single loss report and a later call sends nothing.
     */
    fun reportLoss(reason: LossReason) {
        val bid = bidInfo
        if (lossReported.compareAndSet(false, true) && bid != null) {
            adsCenter.sendLoss(reason, bid.bidId, bid.lossUrl, bid.lossData)
        }
    }
    
    /**
     * Every call sets ERROR, logs and notifies the listener, but only the first call reports to
     * AdsCenter. A bundle without "error" makes requireNotNull throw IllegalArgumentException, and
     * a missing "hardware_accelerated" reads as false.
     */
    fun handleErrorBundle(bundle: Bundle) {
        state = SessionState.ERROR
        val error = requireNotNull(BundleCompat.getSerializable(bundle, "error", AptError::class.java))
        AdsLogger.ADS.logError(error) { buildShowErrorMessage() }
        
        if (isErrorHandled.compareAndSet(false, true)) {
            val params = AdLoadParams(
                deviceAppHardwareAcceleration = bundle.getBoolean("hardware_accelerated"),
            )
            
            if (isWinner.get()) {
                bidInfo?.let { ad ->
                    adsCenter.reportWinError(error, ad, params)
                }
            } else {
                bidInfo?.let { ad ->
                    adsCenter.reportLossError(error, ad, params)
                }
                // Ignored if a loss was already reported, for example by release.
                reportLoss(LossReason.CACHE_ERROR)
            }
        }
        
        // Marks the session released, so a later release sends no win.
        reportWin()
        listener?.notifyDisplayFailed(error)
    }
    
    /**
     * Sends the win only on the first call, and only if a bid is present at that moment.
     */
    fun reportWin() {
        if (isReleased.compareAndSet(false, true)) {
            bidInfo?.let { ad ->
                adsCenter.sendWin(ad.bidId)
            }
        }
    }
    
    private fun buildShowErrorMessage(): String {
        return "Couldn't show advertising: ${bidInfo?.bidId}"
    }
    
    companion object {
        private fun loadErrorMessage(): String {
            return "Couldn't load advertising"
        }

        private fun loadErrorMessageForLoader(): String {
            return "Couldn't load advertising"
        }

        private fun onAdFailedLoadErrorMessage(): String {
            return "onAdFailedLoad, consumer thrown exception"
        }

        private fun onAdLoadedErrorMessage(): String {
            return "onAdLoaded, consumer thrown exception"
        }
    }
}
