/*
 * Builds and wires the pieces of a fullscreen WebView ad screen. inject fills a VideoAdFragment
 * with its config, an asset-serving web client, the JS bridges, a popup client, a timer and a
 * view-model factory. The forwarders collect the view model's event flow and pass matching events
 * to a bridge as JsEvents, while MediatorForwarder pushes immediate events into LiveData. The
 * remaining helpers read orientation, screen size and safe-area insets, and relay orientation
 * changes and back presses.
 */
package com.braviria.internal

import android.app.Application
import android.content.Context
import android.content.res.Configuration
import android.content.res.Resources
import android.graphics.Rect
import android.os.Message
import android.view.OrientationEventListener
import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebView
import androidx.activity.OnBackPressedCallback
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.webkit.WebViewAssetLoader
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableSharedFlow

/**
 * An object the page's script reaches under [bridgeName].
 */
internal abstract class JavascriptBridgeBase(val bridgeName: String)

/**
 * inject picks REWARDED or INTERSTITIAL from withReward; BANNER is never chosen there.
 */
internal enum class AdUseCase { INTERSTITIAL, REWARDED, BANNER }

internal class AdViewStatus<T>(val value: T)

/**
 * AUTO covers any orientation other than portrait or landscape, as getDisplayMode maps it.
 */
internal enum class AdDisplayMode { AUTO, PORTRAIT, LANDSCAPE }

internal data class ScreenSize(val width: Int, val height: Int) {
    companion object {
        /**
         * Zero by zero, for when no size is known.
         */
        val UNKNOWN = ScreenSize(0, 0)
    }
}

/**
 * Hears an ad view's model.
 */
internal interface AdListener

/**
 * Holds the current and previous edges in the order View.OnLayoutChangeListener passes them.
 */
internal class ViewSize(
    val left: Int, val top: Int, val right: Int, val bottom: Int,
    val oldLeft: Int, val oldTop: Int, val oldRight: Int, val oldBottom: Int,
) {
    /**
     * Width and height use only the current edges; for example, left 10 and right 110 give width
     * 100.
     */
    val width: Int get() = right - left
    val height: Int get() = bottom - top
}

internal fun getDisplayMode(resources: Resources): AdDisplayMode = when (resources.configuration.orientation) {
    Configuration.ORIENTATION_PORTRAIT -> AdDisplayMode.PORTRAIT
    Configuration.ORIENTATION_LANDSCAPE -> AdDisplayMode.LANDSCAPE
    else -> AdDisplayMode.AUTO
}

/**
 * Pixel size from the display metrics, which follow the current orientation.
 */
internal fun getScreenSize(context: Context): ScreenSize =
    context.resources.displayMetrics.let { ScreenSize(it.widthPixels, it.heightPixels) }

/**
 * Combines the system-bar and display-cutout insets. A view not attached to a window has no root
 * insets and gets an all-zero Rect.
 */
internal val View.safeAreaInsets: Rect
    get() = ViewCompat.getRootWindowInsets(this)
        ?.getInsets(WindowInsetsCompat.Type.systemBars() or WindowInsetsCompat.Type.displayCutout())
        ?.let { Rect(it.left, it.top, it.right, it.bottom) } ?: Rect()

/**
 * Sends the view model's events that pass [filter] to the page.
 */
internal open class JsEventForwarder(
    private val viewModel: AdViewState,
    private val filter: (AdsEvent) -> Boolean,
    private val bridge: JsBridge,
) : suspend (CoroutineScope) -> Unit {
    // Collecting suspends until the flow ends or the scope is cancelled. Each event that passes is
    // copied into a JsEvent with its name and data.
    override suspend fun invoke(scope: CoroutineScope) {
        viewModel.events.collect { if (filter(it)) bridge.dispatchEvent(StateEventWrapper(it)) }
    }
}

/**
 * Sends the player events the page's player object knows to the page.
 */
internal class PlayerStateCollector(viewModel: AdViewState, bridge: VideoBridge) :
    JsEventForwarder(
        viewModel,
        { event -> event !is ImmediateEvent && bridge.supportedEventTypes.any { it.isInstance(event) } },
        bridge,
    )

/**
 * Sends what the app does to the ad screen (pause, resume, close, screen changes) to the page.
 */
internal class PlayerEventCollector(viewModel: AdViewState, bridge: VideoBridge) :
    JsEventForwarder(
        viewModel,
        { it is PauseEvent || it is ResumeEvent || it is CloseAdEvent || it is ScreenInfoEvent },
        bridge,
    )

/**
 * Only ImmediateEvent values get through. LiveData.setValue must run on the main thread, and each
 * new value replaces the last, so observers may see only the newest one.
 */
internal class MediatorForwarder(private val data: MediatorLiveData<ImmediateEvent>) : (AdsEvent) -> Unit {
    override fun invoke(event: AdsEvent) {
        if (event is ImmediateEvent) data.value = event
    }
}

/**
 * Returns a BidAdViewModel with preload off for whatever modelClass is asked, so it must only be
 * used for that model type.
 */
internal class ViewModelFactory(
    private val application: Application,
    private val bidId: String,
    private val adsDir: File,
    private val useCase: AdUseCase,
) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T =
        BidAdViewModel(application, bidId, adsDir, useCase, preloadEnabled = false) as T
}

/**
 * Fills the fragment's injected fields for the ad [bidId].
 */
internal fun inject(fragment: VideoAdFragment, bidId: String, withReward: Boolean) {
    // The casts here and below assume the component and its providers hold these concrete types.
    val component = ComponentProvider.component as AppComponent
    val context = fragment.requireContext()
    // An ad's files live in adsDir/bidId, and the /ad/ path handler below serves that folder.
    val adsDir = (component.adsCenterProvider.get() as AdsCenter).cacheManager.adsDir
    fragment.config = component.configProvider.get() as ConfigResolver
    // App assets appear under /assets/ and the ad's folder under /ad/, so the page reaches both
    // through one origin instead of file URLs.
    fragment.webClient = AssetWebViewClient(
        WebViewAssetLoader.Builder()
            .addPathHandler("/assets/", WebViewAssetLoader.AssetsPathHandler(context))
            .addPathHandler("/ad/", WebViewAssetLoader.InternalStoragePathHandler(context, File(adsDir, bidId)))
            .build()
    )
    fragment.jsBridges = listOf(EventBridge(), VideoBridge())
    // Each injection gets its own ClickUrlEmitter, so click URLs belong to this fragment's popup
    // client.
    fragment.chromeClient = PopupChromeClient(ClickUrlEmitter())
    fragment.adTimer = AdTimer()
    fragment.viewModelFactory = ViewModelFactory(
        context.applicationContext as Application,
        bidId,
        adsDir,
        if (withReward) AdUseCase.REWARDED else AdUseCase.INTERSTITIAL,
    )
}

/**
 * The URLs the page opens in a new window.
 */
internal class ClickUrlEmitter {
    /**
     * tryEmit can buffer up to 10 URLs without a waiting collector. With no subscriber at all,
     * emitted URLs are dropped, since there is no replay.
     */
    val events = MutableSharedFlow<String>(extraBufferCapacity = 10)
}

/**
 * Opens a page's new windows in a hidden WebView that only hands their URL to [urlEmitter].
 */
internal class PopupChromeClient(val urlEmitter: ClickUrlEmitter) : WebChromeClient() {
    /**
     * Instead of opening a real window, returns a throwaway WebView through the transport; its
     * client reports the URL.
     */
    override fun onCreateWindow(view: WebView, isDialog: Boolean, isUserGesture: Boolean, resultMsg: Message): Boolean {
        val popup = WebView(view.context)
        // hitTestResult.extra holds the link under the last touch and may be null.
        popup.webViewClient = ClickUrlWebViewClient(view.hitTestResult.extra, urlEmitter)
        (resultMsg.obj as WebView.WebViewTransport).webView = popup
        // Sending the message tells WebView the new window is ready; returning true says a window
        // was created.
        resultMsg.sendToTarget()
        return true
    }
}

/**
 * The time the ad is on screen.
 */
internal class AdTimer

internal class OrientationCallback(private val fragment: VideoAdFragment) : (Int) -> Unit {
    /**
     * The angle is ignored; every change only schedules an orientation check on the fragment.
     */
    override fun invoke(orientation: Int) = fragment.scheduleOrientationCheck()
}

internal class OrientationDetector(context: Context, private val callback: (Int) -> Unit) : OrientationEventListener(context) {
    /**
     * Reports only between enable() and disable(). ORIENTATION_UNKNOWN (-1), given when the device
     * lies flat, is passed on as well.
     */
    override fun onOrientationChanged(orientation: Int) = callback(orientation)
}

/**
 * The back button does nothing while the ad is on screen.
 */
internal class BackPressCallback : OnBackPressedCallback(true) {
    /**
     * Created enabled, so while registered it takes the press ahead of earlier callbacks and the
     * system default.
     */
    override fun handleOnBackPressed() = Unit
}
