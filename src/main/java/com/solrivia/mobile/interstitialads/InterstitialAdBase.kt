package com.solrivia.mobile.interstitialads

import com.solrivia.mobile.BidResult
import com.solrivia.mobile.SolriviaMobileInternal
import com.solrivia.mobile.ClickManager
import com.solrivia.mobile.LoadParams
import com.solrivia.mobile.ResponseData
import com.solrivia.mobile.SplitBidFlow
import com.solrivia.mobile.TestModeHelper
import com.solrivia.mobile.ads.AdService
import com.solrivia.mobile.ads.AdSize
import com.solrivia.mobile.ads.CreativeLog
import com.solrivia.mobile.ads.DeviceDataService
import com.solrivia.mobile.ads.renderWithFallback
import com.solrivia.mobile.ads.scene.WebViewScene
import com.solrivia.mobile.solriviaNowMs
import com.solrivia.mobile.js.JavaScriptEngine
import com.solrivia.mobile.js.modules.AdViewController
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.launch

open class InterstitialAdBase(
    internal val adDialog: AdDialog,
    adViewController: AdViewController,
    private val deviceDataService: DeviceDataService,
    private val javaScriptEngine: JavaScriptEngine,
    private val testModeHelper: TestModeHelper,
    private val clickManager: ClickManager,
) {
    /**
     * SupervisorJob keeps one failed child from cancelling the others. crashHandler prints the
     * uncaught errors.
     */
    internal val coroutineScope = CoroutineScope(
        Dispatchers.Main + CoroutineName("SolriviaInterstitialAdBase") + SupervisorJob() + crashHandler
    )

    internal val adService: AdService by lazy {
        AdService(SolriviaMobileInternal.getInstance(), javaScriptEngine)
    }

    // Invoked once creative rendering has finished.
    var onLoaded: (() -> Unit)? = null

    // Invoked when the ad is displayed.
    var onDisplayed: (() -> Unit)? = null

    // Invoked when the ad is clicked.
    var onClicked: (() -> Unit)? = null

    // Invoked when the ad is closed.
    open var onClosed: (() -> Unit)? = null

    // Invoked when loading or showing fails.
    var onFailed: ((String) -> Unit)? = null

    @Volatile
    private var isDestroyed = false

    @Volatile
    private var creativeJob: Deferred<AdDialog.LoadResult>? = null

    @Volatile
    private var displayReported = false

    @Volatile
    private var closeReported = false

    // True while an ad is being shown; new loads are refused until it is closed.
    @Volatile
    internal var adShowing: Boolean = false

    /**
     * This field is never assigned here. Subclasses override isRewarded() instead.
     */
    private var isRewarded = false

    // region split-bid (bid-only -> post-bid load)

    private val splitBidFlow: SplitBidFlow<ShowDescriptor> by lazy {
        SplitBidFlow<ShowDescriptor>(
            coroutineScope,
            adService,
            ::flowLog,
            { isDestroyed },
            { error -> onFailed?.invoke(error) },
            ::startSplitRender,
            { if (adShowing) AD_SHOWING_ERROR else null },
        )
    }

    init {
        adViewController.onSwitch = ::switchScene
        adViewController.onDismiss = ::dismiss
    }

    open fun isRewarded(): Boolean = isRewarded

    /** Sends a flow log event; fire and forget. */
    internal fun flowLog(event: String, detail: String? = null) {
        // The timestamp is taken at call time, not when the launched coroutine runs, so logged
        // times follow event order.
        val ts = solriviaNowMs()
        coroutineScope.launch { adService.sendLog(event, null, null, ts, detail) }
    }

    /**
     * Destroys the ad and releases its coroutines.
     */
    fun destroy() {
        // A second destroy() returns here, so cleanup runs only once.
        if (isDestroyed) return
        isDestroyed = true

        // Cancel the pending creative render.
        creativeJob?.cancel()
        creativeJob = null
        splitBidFlow.clear()

        // runCatching keeps a failure in adDialog.destroy() from skipping the scope cleanup below.
        runCatching { adDialog.destroy() }

        // Cleanup runs in a separate scope, so destroy() returns immediately.
        val scope = coroutineScope
        val engine = javaScriptEngine
        val service = adService
        // The cleanup is launched in destroyScope because coroutineScope is cancelled below, and a
        // job launched in it would be cancelled along with it. The engine, scope and service are
        // copied to locals before launching.
        destroyScope.launch {
            // The bundle gets onDestroy (bounded by 2 s), then this ad's scope and the engine are
            // released.
            stopAndClose(scope, engine, service)
        }
    }

    /**
     * Loads an ad.
     *
     * @param loadParams Ad loading parameters
     * @param callback Receives the load result
     */
    fun load(
        loadParams: com.solrivia.mobile.LoadParams = com.solrivia.mobile.LoadParams(),
        callback: (InterstitialLoadResult) -> Unit
    ) {
        coroutineScope.launch {
            callback(load(loadParams))
        }
    }

    suspend fun load(loadParams: com.solrivia.mobile.LoadParams = com.solrivia.mobile.LoadParams()): InterstitialLoadResult =
        coroutineScope.async {
            // Refused while an ad is showing, as a split-bid load is, so the shown dialog keeps
            // its scenes and flags.
            if (adShowing) return@async InterstitialLoadFailure(AD_SHOWING_ERROR)
            flowLog("bid-start")
            // A new load drops any pending render and resets both flags, so the impression and
            // close are reported once per load.
            creativeJob?.cancel()
            creativeJob = null
            displayReported = false
            closeReported = false

            val (width, height) = deviceDataService.getScreenVirtualWidthAndHeight()

            val serviceParams = AdService.LoadParams.from(
                loadParams.copy(testMode = testModeHelper.isTestMode(loadParams.testMode)),
                AdSize(width, height),
                isRewarded()
            )

            val result = adService.load(serviceParams)
            when (result) {
                is AdService.Result.Success -> {
                    flowLog("bid-success")
                    // The render is started but not awaited, so load() returns as soon as the bid
                    // succeeds. onLoaded fires later, and show() awaits this job.
                    creativeJob = coroutineScope.async {
                        loadDialog(result.loadResult)
                    }

                    // A null responseInfo becomes an empty ResponseData.
                    InterstitialLoadSuccess(result.loadResult.responseInfo ?: ResponseData())
                }

                is AdService.Result.Failure -> {
                    flowLog("bid-failure", result.error)
                    // A null error is reported as "unknown error".
                    InterstitialLoadFailure(result.error ?: "unknown error")
                }
            }
        }.await()

    /** Requests a bid only, without rendering; pass a successful result to [load] to render it. */
    fun bid(
        loadParams: com.solrivia.mobile.LoadParams = com.solrivia.mobile.LoadParams(),
        callback: (com.solrivia.mobile.BidResult) -> Unit
    ) {
        splitBidFlow.bid(callback) { bid(loadParams) }
    }

    /** Requests a bid only, without rendering; pass a successful result to [load] to render it. */
    suspend fun bid(loadParams: com.solrivia.mobile.LoadParams = com.solrivia.mobile.LoadParams()): com.solrivia.mobile.BidResult {
        val (width, height) = deviceDataService.getScreenVirtualWidthAndHeight()

        val serviceParams = AdService.LoadParams.from(
            loadParams.copy(testMode = testModeHelper.isTestMode(loadParams.testMode)),
            AdSize(width, height),
            isRewarded(),
            true
        )

        return splitBidFlow.bid(serviceParams) { ShowDescriptor(it) }
    }

    /** Renders a previously obtained bid. */
    fun load(bidResult: com.solrivia.mobile.BidResult.Success) {
        splitBidFlow.load(bidResult)
    }

    /**
     * Starts rendering a held bid: resets the report flags and renders the creative in [creativeJob],
     * guarded by [SplitBidFlow.renderGuard].
     */
    internal fun startSplitRender(requestId: String, descriptor: ShowDescriptor) {
        // The setup here matches load(): any earlier render is cancelled and both report flags are
        // reset.
        creativeJob?.cancel()
        displayReported = false
        closeReported = false
        creativeJob = coroutineScope.async {
            splitBidFlow.renderGuard(
                RenderFailureMapper(),
                RenderSplitBid(this@InterstitialAdBase, requestId, descriptor),
            )
        }
    }
    // endregion

    /** Builds the AdDialog events that forward element clicks, creative clicks and scene errors. */
    private fun buildDialogEvents(loadResult: AdService.LoadResult) = AdDialog.Events(
        onClick = { sceneIndex, elementIndex -> coroutineScope.launch { sceneElementClick(sceneIndex, elementIndex) } },
        onWebViewClick = { index, url ->
            flowLog("click")
            // Open the click target with the clicked scene's settings.
            val scene = loadResult.scenes?.getOrNull(index) as? WebViewScene
            // scene is null when the index is out of range or the scene is not a WebViewScene. In
            // that case all click settings are passed as null.
            clickManager.processClick(url, scene?.clickBrowser, scene?.aak, scene?.skadn)
            // The click is reported to the service after the publisher callback has run.
            coroutineScope.launch { sceneClick(index, url) }
        },
        onError = { sceneIndex, error -> coroutineScope.launch { sceneError(sceneIndex, error) } },
    )

    /** Renders the scenes, falling back to the fallback scene when rendering fails. */
    internal suspend fun loadDialog(loadResult: AdService.LoadResult): AdDialog.LoadResult {
        flowLog("render-start")
        val events = buildDialogEvents(loadResult)
        val result = renderWithFallback(
            adService,
            loadResult.scenes ?: emptyList(),
            loadResult.fallbackScene,
            { it is AdDialog.LoadSuccess },
            { (it as? AdDialog.LoadFailure)?.error ?: "render failed" },
            { scenes -> adDialog.load(AdDialog.LoadProps(scenes), events) },
        )
        when (result) {
            is AdDialog.LoadSuccess -> flowLog("render-success")
            is AdDialog.LoadFailure -> flowLog("render-failure", result.error)
        }
        // Errors thrown by the publisher callback are logged and rethrown to the host.
        try {
            // onLoaded runs whether rendering succeeded or failed. Only the log event differs.
            onLoaded?.invoke()
        } catch (e: CancellationException) {
            throw e
        } catch (t: Throwable) {
            flowLog("publisher-callback-threw", "onLoaded: ${t.message}")
            rethrowToHost(t)
        }
        adService.onAdLoad()
        return result
    }

    /** Reports the impression once per load. */
    internal fun reportDisplayed() {
        // displayReported is reset by load() and startSplitRender(), so this guard applies per
        // load.
        if (displayReported) return
        displayReported = true
        flowLog("impression")
        // Errors thrown by the publisher callback are logged and rethrown to the host.
        try {
            onDisplayed?.invoke()
        } catch (e: CancellationException) {
            throw e
        } catch (t: Throwable) {
            flowLog("publisher-callback-threw", "onDisplayed: ${t.message}")
            rethrowToHost(t)
        }
        coroutineScope.launch { adService.onAdDisplay() }
    }

    /** Reports the close once per load. */
    internal fun reportClosed() {
        // adShowing is cleared before the closeReported check, so a repeated close still allows
        // loading again.
        adShowing = false  // The show has ended; loading is allowed again.
        if (closeReported) return
        closeReported = true
        flowLog("close")
        // Errors thrown by the publisher callback are logged and rethrown to the host.
        try {
            onClosed?.invoke()
        } catch (e: CancellationException) {
            throw e
        } catch (t: Throwable) {
            flowLog("publisher-callback-threw", "onClosed: ${t.message}")
            rethrowToHost(t)
        }
        coroutineScope.launch { adService.onAdClose() }
    }

    /** Logs a bad creative, then reports it as displayed and closed. */
    internal suspend fun reportBadCreative(reason: String) {
        CreativeLog.badCreative(adService, reason)
        // The impression is reported before the close, so a bad creative still produces both
        // events, each at most once per load.
        reportDisplayed()
        reportClosed()
    }

    // Shows the loaded ad, or reports a failure when nothing is loaded.
    fun show() {
        flowLog("show-request")
        // The job is copied to a local so that a load replacing creativeJob does not change which
        // render this show waits for.
        val job = creativeJob
        if (job == null) {
            coroutineScope.launch {
                flowLog("render-failure", "not loaded")
                // Errors thrown by the publisher callback are logged and rethrown to the host.
                try {
                    onFailed?.invoke("not loaded")
                } catch (e: CancellationException) {
                    throw e
                } catch (t: Throwable) {
                    flowLog("publisher-callback-threw", "onFailed: ${t.message}")
                    rethrowToHost(t)
                }
                adService.onAdError("not loaded")
            }
            return
        }
        // adShowing is set before the render is awaited, so a load requested while rendering is
        // still pending is already refused with AD_SHOWING_ERROR.
        adShowing = true
        coroutineScope.launch(block = ShowLoadAwaiter(job, this))
    }

    /** Scene switching. */
    internal fun switchScene(sceneIndex: Int) {
        flowLog("scene-switch", sceneIndex.toString())
        adDialog.switchScene(sceneIndex)
    }

    /** Close the ad. */
    internal fun dismiss() {
        adDialog.dismiss()
    }

    internal data class ShowDescriptor(
        val result: AdService.Result.Success,
    )

    companion object {
        private const val AD_SHOWING_ERROR = "Load failure: an ad is currently showing"

        /**
         * Prints uncaught coroutine exceptions. The SupervisorJob in each scope keeps a failing child
         * from cancelling the scope.
         */
        private val crashHandler: CoroutineExceptionHandler = CoroutineExceptionHandler { _, throwable ->
            throwable.printStackTrace()
        }

        // Outlives each ad's own scope so cleanup can finish after destroy().
        private val destroyScope = CoroutineScope(
            Dispatchers.Main + CoroutineName("SolriviaInterstitialDestroy") + SupervisorJob() + crashHandler
        )
    }
}
