/*
 * Builds the native view tree for one scene. load runs on the main thread: it wires both
 * JavaScript bridges and the WebView client to this view's callback fields, lays the template's
 * native elements over the page, then suspends until the client reports that the page finished or
 * failed. Each callback field is read only when its event fires, so an owner may set or replace it
 * after load. Teardown has two steps: release stops the creative and its bridges, and destroy also
 * empties the layout and drops the WebView.
 */
package com.solrivia.mobile.ads

import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.TextView
import com.solrivia.mobile.ads.mraid.MraidEnv
import com.solrivia.mobile.ads.scene.AdChoicesOverlayProps
import com.solrivia.mobile.ads.scene.ButtonAction
import com.solrivia.mobile.ads.scene.ButtonProps
import com.solrivia.mobile.ads.scene.Element
import com.solrivia.mobile.ads.scene.Position
import com.solrivia.mobile.ads.scene.WebViewScene
import com.solrivia.mobile.js.ktx.toColor
import com.solrivia.mobile.ktx.dpToPx
import com.solrivia.mobile.ktx.openExternalLink
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

/**
 * Renders one WebView scene: the creative page with the MRAID ("jsBridge") and Solrivia
 * ("solriviaBridge") bridges, and the scene's template elements (close button, AdChoices badge)
 * drawn over it.
 */
open class AdView(
    context: Context,
    private val scene: WebViewScene,
    private val webViewChannel: WebViewChannel,
    isInterstitial: Boolean = true,
    private val javaScriptEnabled: Boolean = true,
    private val jsInterfaceFactory: (WebView) -> BaseMraidJsInterface,
) : FrameLayout(context) {

    /**
     * The outcome of load: success carries this view, failure a short reason text.
     */
    sealed class LoadResult
    data class LoadSuccess(val view: AdView) : LoadResult()
    data class LoadFailure(val error: String) : LoadResult()

    /** A template element was clicked; the argument is its index in the scene's template. */
    var onClick: ((Int) -> Unit)? = null
    /** The creative asked to open a url after a user touch. */
    var onWebViewClick: ((String) -> Unit)? = null
    /**
     * Called with the scene index the creative asks for through the Solrivia bridge.
     */
    var onSwitchScene: ((Int) -> Unit)? = null
    /**
     * Close request from the MRAID bridge, the Solrivia bridge or a template close button; a close
     * button falls back to onClick when this is null.
     */
    var onCloseClick: (() -> Unit)? = null
    /**
     * When set, it receives the AdChoices url instead of openAdChoices opening it.
     */
    var onAdChoicesClick: ((String) -> Unit)? = null

    /**
     * Supplies default positions, box size and margins for template elements; it is read while
     * load adds them, so setAdChoicesPlacement must come before load to matter.
     */
    private var adChoicesPlacement =
        if (isInterstitial) AdChoicesPlacement.INTERSTITIAL else AdChoicesPlacement.BANNER
    private var webView: AdWebView? = null
    private var solriviaJsInterface: SolriviaJsInterface? = null
    /**
     * Kept so the creative can show or hide it through onNativeCloseVisible; with several close
     * buttons only the last one added is kept.
     */
    private var closeButton: TextView? = null

    internal fun setAdChoicesPlacement(placement: AdChoicesPlacement) {
        adChoicesPlacement = placement
    }

    /** Opens the AdChoices page; subclasses may show it in place. */
    open fun openAdChoices(url: String) {
        context.openExternalLink(url)
    }

    suspend fun load(): LoadResult = withContext(Dispatchers.Main) {
        try {
            // A blank page fails at once, before any view is created or added.
            if (scene.html.isNullOrBlank()) return@withContext LoadFailure("scene has no html")
            val scripts = ScriptSource(context)
            val mraidScript = scripts.getMraidScript()
            val solriviaScript = scripts.getSolriviaScript()
            val view = AdWebView(context).also { webView = it }
            view.settings.javaScriptEnabled = javaScriptEnabled
            val mraid = jsInterfaceFactory(view)
            // MRAID callbacks are re-posted to the view's message queue before reaching the owner,
            // and an open with a null url is dropped; the Solrivia callbacks below call the owner
            // directly.
            mraid.onClose = { post { onCloseClick?.invoke() } }
            mraid.onOpen = { url -> url?.let { post { onWebViewClick?.invoke(it) } } }
            view.addJavascriptInterface(mraid, "jsBridge")
            val solrivia = SolriviaJsInterface(solriviaScript, view, webViewChannel).also { solriviaJsInterface = it }
            solrivia.onClose = { onCloseClick?.invoke() }
            solrivia.onSwitchScene = { onSwitchScene?.invoke(it) }
            solrivia.onNativeCloseVisible = { visible -> closeButton?.visibility = if (visible) VISIBLE else GONE }
            view.addJavascriptInterface(solrivia, "solriviaBridge")
            // A scene without an MRAID environment gets a default MraidEnv.
            val client = MraidWebViewClient(scene.mraidEnv ?: MraidEnv(), mraidScript, scene.timeoutMsec)
            client.onOpenExternalLink = { url -> url?.let { onWebViewClick?.invoke(it) } }
            view.webViewClient = client
            addView(view, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
            // Template elements are added after the WebView, so they draw above the page.
            scene.template?.forEachIndexed { index, element -> addElement(index, element) }
            // On finish the MRAID state becomes default and both bridges are told they are ready
            // before the view is returned; the isActive checks stop a second report, or one after
            // cancellation, from resuming twice.
            suspendCancellableCoroutine<LoadResult> { cont ->
                client.onFinishLoading = {
                    mraid.onStateChange(MraidJsInterface.State.DEFAULT)
                    mraid.onReady()
                    solrivia.onReady()
                    if (cont.isActive) cont.resume(LoadSuccess(this@AdView))
                }
                client.onError = { error -> if (cont.isActive) cont.resume(LoadFailure(error)) }
                // Loading starts only after both callbacks are set, so a fast finish or error
                // cannot be missed.
                view.loadHtml(scene.baseUrl, scene.html)
            }
        } catch (e: CancellationException) {
            // Cancellation is rethrown so the caller's coroutine is cancelled; any other error,
            // including one from reading the scripts, becomes a LoadFailure.
            throw e
        } catch (e: Throwable) {
            LoadFailure(e.message ?: "render failed")
        }
    }

    private fun addElement(index: Int, element: Element) {
        val view = when (element) {
            is ButtonProps -> TextView(context).apply {
                text = if (element.action == ButtonAction.CLOSE) "Close" else "Open"
                setTextColor(Color.WHITE)
                setBackgroundColor(element.tintColor?.toColor() ?: Color.DKGRAY)
                setOnClickListener {
                    // A close button closes the ad only when its default behavior is not disabled
                    // and onCloseClick is set; otherwise, like an Open button, it reports its
                    // template index through onClick.
                    if (element.action == ButtonAction.CLOSE && element.disableDefaultBehavior != true && onCloseClick != null) {
                        onCloseClick?.invoke()
                    } else {
                        onClick?.invoke(index)
                    }
                }
                if (element.action == ButtonAction.CLOSE) closeButton = this
            }

            is AdChoicesOverlayProps -> TextView(context).apply {
                text = "i"
                gravity = Gravity.CENTER
                setTextColor(Color.BLACK)
                setBackgroundColor(Color.LTGRAY)
                // The fallback runs only when onAdChoicesClick is null, since a present callback's
                // invoke returns Unit, not null.
                setOnClickListener { onAdChoicesClick?.invoke(element.url) ?: openAdChoices(element.url) }
            }
        }
        val isBadge = element is AdChoicesOverlayProps
        // An element's own position wins; otherwise a badge takes the placement's default
        // positions and a button goes to the top right.
        val positions = element.position ?: if (isBadge) adChoicesPlacement.defaultPositions else listOf(Position.TOP, Position.RIGHT)
        // Badges without a size get a square box of the placement's default dp size; buttons wrap
        // their content.
        val boxDp = adChoicesPlacement.defaultBoxDp
        val params = LayoutParams(
            element.size?.width?.dpToPx(context)?.toInt() ?: if (isBadge) boxDp.dpToPx(context).toInt() else LayoutParams.WRAP_CONTENT,
            element.size?.height?.dpToPx(context)?.toInt() ?: if (isBadge) boxDp.dpToPx(context).toInt() else LayoutParams.WRAP_CONTENT,
        )
        // Positions are OR-ed into one gravity value; for example TOP and RIGHT give Gravity.TOP
        // or Gravity.END, the top-right corner.
        params.gravity = positions.fold(0) { gravity, position ->
            gravity or when (position) {
                Position.TOP -> Gravity.TOP
                Position.RIGHT -> Gravity.END
                Position.BOTTOM -> Gravity.BOTTOM
                Position.LEFT -> Gravity.START
                Position.CENTER_VERTICAL -> Gravity.CENTER_VERTICAL
                Position.CENTER_HORIZONTAL -> Gravity.CENTER_HORIZONTAL
            }
        }
        // Each side missing its own margin takes the placement's default margin, converted from dp
        // to pixels.
        val margin = adChoicesPlacement.defaultMarginDp
        params.setMargins(
            (element.marginLeft ?: margin).dpToPx(context).toInt(),
            (element.marginTop ?: margin).dpToPx(context).toInt(),
            (element.marginRight ?: margin).dpToPx(context).toInt(),
            (element.marginBottom ?: margin).dpToPx(context).toInt(),
        )
        // A delay overrides this: an element with visible false and a visible delay still appears
        // once the delay has passed.
        if (element.visible == false) view.visibility = GONE
        element.visibleDelayMs?.let { delayMs ->
            view.visibility = GONE
            postDelayed({ view.visibility = VISIBLE }, delayMs)
        }
        addView(view, params)
    }

    /** Stops the creative and drops its bridges; the view stays in place. */
    fun release() {
        webView?.release()
        solriviaJsInterface?.destroy()
    }

    /**
     * Runs release first, then empties the layout and destroys the WebView; the WebView reference
     * is cleared, while the Solrivia bridge reference is kept.
     */
    fun destroy() {
        release()
        removeAllViews()
        webView?.destroy()
        webView = null
    }
}
