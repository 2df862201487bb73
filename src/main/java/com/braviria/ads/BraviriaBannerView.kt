/*
 * Defines the banner sizes, the banner listener and the banner view. load checks that the SDK is
 * initialized, builds an AdRequest from the caller's non-null values plus the size, and asks the
 * ads center for a banner session. show builds a view model and a WebView that serves the cached
 * ad files, wires the model's events to the listener and starts syncing. end closes a session,
 * sending a loss for a banner that was never displayed and then a win.
 */
package com.braviria.ads

import android.app.Application
import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.webkit.WebView
import android.widget.FrameLayout
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.viewModelScope
import androidx.webkit.WebViewAssetLoader
import com.braviria.Braviria
import com.braviria.internal.AdFormat
import com.braviria.internal.AdLoadParams
import com.braviria.internal.AdSession
import com.braviria.internal.AdUseCase
import com.braviria.internal.AdViewStatus
import com.braviria.internal.AdsCenter
import com.braviria.internal.AppComponent
import com.braviria.internal.AssetWebViewClient
import com.braviria.internal.BannerAdContainer
import com.braviria.internal.BidAdViewModel
import com.braviria.internal.ClickUrlEmitter
import com.braviria.internal.ComponentProvider
import com.braviria.internal.EventBridge
import com.braviria.internal.LossReason
import com.braviria.internal.NotInitializedError
import com.braviria.internal.PopupChromeClient
import com.braviria.internal.Threading
import com.braviria.internal.VideoAdFragment
import com.braviria.internal.ViewModelFactory
import com.braviria.internal.loadAd
import com.braviria.internal.onAdDisplayed
import com.braviria.internal.sendLoss
import com.braviria.internal.sendWin
import java.io.File
import kotlinx.coroutines.launch

/**
 * The banner sizes, in dp.
 */
enum class BraviriaAdSize(val width: Int, val height: Int) {
    BANNER(320, 50),
    MEDIUM_RECTANGLE(300, 250),
    LEADERBOARD(728, 90),
}

interface BannerAdListener {
    fun onAdLoaded(view: BraviriaBannerView)

    fun onAdLoadFailed(view: BraviriaBannerView, error: AptError)

    fun onAdDisplayed(view: BraviriaBannerView)

    fun onAdDisplayFailed(view: BraviriaBannerView, error: AptError)

    fun onAdHidden(view: BraviriaBannerView)

    fun onAdClicked(view: BraviriaBannerView)

    fun onAdLeftApplication(view: BraviriaBannerView)
}

/**
 * A banner: loads an ad of [adSize] through the ad cache like the full-screen ads and shows its page
 * in a WebView; the page's "shown", "click" and "close" events reach the listener.
 */
class BraviriaBannerView(
    context: Context,
    val adUnitId: String,
    val adSize: BraviriaAdSize,
) : BannerAdContainer(context) {
    private var listener: BannerAdListener? = null
    private var session: AdSession? = null
    private var webView: WebView? = null
    private val store = ViewModelStore()
    private var isDisplayed = false
    private var isDestroyed = false

    fun setAdListener(listener: BannerAdListener?) {
        this.listener = listener
    }

    /**
     * [data] holds the request's values under the keys of AdRequest's additional data.
     */
    fun load(data: Map<String, Any?>) {
        // When the SDK is not initialized, the failure is reported at once on the caller's thread
        // and nothing is requested.
        if (!Braviria.getInstance().isInitialized) {
            listener?.onAdLoadFailed(this, NotInitializedError())
            return
        }
        val request = AdRequest {
            adUnitId = this@BraviriaBannerView.adUnitId
            // Null values are dropped because additionalData holds only non-null values. Width and
            // height are written last, so they replace any caller keys with the same names.
            data.forEach { (key, value) -> if (value != null) additionalData[key] = value }
            additionalData["width"] = adSize.width
            additionalData["height"] = adSize.height
        }
        adsCenter().loadAd(AdFormat.BANNER, request) { session, error ->
            Threading.runOnMainThread {
                // Order matters here. A view destroyed while loading ends any session it receives
                // instead of showing it. Otherwise a null session means failure, and error is then
                // expected to be non-null.
                when {
                    isDestroyed -> session?.let { end(it) }
                    session == null -> listener?.onAdLoadFailed(this, error!!)
                    else -> show(session)
                }
            }
        }
    }

    fun destroy() {
        isDestroyed = true
        // Ends any shown session first. store.clear() then clears the view models, which cancels
        // their viewModelScope and the collectors launched in show. The WebView is removed before
        // it is destroyed.
        session?.let { end(it) }
        session = null
        store.clear()
        webView?.let {
            removeView(it)
            it.destroy()
        }
        webView = null
        listener = null
    }

    private fun adsCenter() = (ComponentProvider.component as AppComponent).adsCenterProvider.get() as AdsCenter

    private fun show(ad: AdSession) {
        session = ad
        val adsDir = adsCenter().cacheManager.adsDir
        // The model lives in this view's own store, keyed by class, so it is cleared together with
        // the banner in destroy.
        val model = ViewModelProvider(
            store,
            ViewModelFactory(context.applicationContext as Application, ad.bidId, adsDir, AdUseCase.BANNER),
        )[BidAdViewModel::class.java]
        viewModel = model
        // Requests under /ad/ are served from the folder named by the bid id inside the ads
        // directory.
        val client = AssetWebViewClient(
            WebViewAssetLoader.Builder()
                .addPathHandler("/ad/", WebViewAssetLoader.InternalStoragePathHandler(context, File(adsDir, ad.bidId)))
                .build()
        )
        val urlEmitter = ClickUrlEmitter()
        val web = WebView(context).apply {
            setBackgroundColor(Color.TRANSPARENT)
            webViewClient = client
            // The chrome client receives urlEmitter, and the URLs it emits are opened through the
            // model below.
            webChromeClient = PopupChromeClient(urlEmitter)
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            settings.setSupportMultipleWindows(true)
        }
        webView = web
        val density = resources.displayMetrics.density
        // Sizes are in dp and are scaled by screen density here, so a BANNER on a density-2.0
        // screen is laid out at 640 x 100 pixels.
        addView(web, LayoutParams((adSize.width * density).toInt(), (adSize.height * density).toInt(), Gravity.CENTER))
        EventBridge().attach(web, client, model)
        model.viewModelScope.launch {
            model.shownEvents.collect {
                // isDisplayed makes the display report happen once, even if the page sends shown
                // more than once. end also reads it to decide whether to send a loss.
                if (!isDisplayed) {
                    isDisplayed = true
                    adsCenter().onAdDisplayed(ad, AdLoadParams(deviceAppHardwareAcceleration = web.isHardwareAccelerated))
                    listener?.onAdDisplayed(this@BraviriaBannerView)
                }
            }
        }
        model.viewModelScope.launch { model.clickEvents.collect { listener?.onAdClicked(this@BraviriaBannerView) } }
        model.viewModelScope.launch { urlEmitter.events.collect { model.openUri(true, it) } }
        // observeForever takes no lifecycle owner, so these observers stay registered for as long
        // as the model's LiveData lives.
        model.opened.observeForever(Observer { listener?.onAdLeftApplication(this) })
        model.finishEvents.observeForever(Observer { error ->
            if (error != null) listener?.onAdDisplayFailed(this, error) else listener?.onAdHidden(this)
        })
        // Each status value is taken as the page HTML and loaded with PAGE_URL as its base, so
        // relative links resolve against that URL.
        model.status.observeForever(Observer { page: AdViewStatus<*> ->
            web.loadDataWithBaseURL(VideoAdFragment.PAGE_URL, page.value as String, "text/html", "utf-8", null)
        })
        model.startSync()
        listener?.onAdLoaded(this)
    }

    /**
     * A banner never shown is reported lost; then its win (if shown) and the cache folder go.
     */
    private fun end(ad: AdSession) {
        // With no display, for example when destroy runs before the page sent shown, a
        // SKIP_SHOWING loss goes out before the win call.
        if (!isDisplayed) adsCenter().sendLoss(LossReason.SKIP_SHOWING, ad.bidId, ad.lossUrl, ad.lossData)
        adsCenter().sendWin(ad.bidId)
    }
}
