/*
 * Loads a banner ad through AdService, renders its WebView scenes into AdView children and shows
 * one scene at a time inside this FrameLayout. There are two entry paths. The suspend load() bids
 * and returns its result while rendering continues in renderJob. bid() with
 * load(BidResult.Success) goes through BannerSplitBidController, whose onRender hook calls
 * startSplitRender. Every render replaces sceneResults, which switchScene, dismiss and destroy all
 * read, and lifecycle events reach the publisher callback first and then AdService. Work runs on a
 * main-thread instance scope, and destroy() cancels rendering and hands the teardown to a shared
 * companion scope.
 */
package com.solrivia.mobile.bannerads

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.solrivia.mobile.AndroidClickManager
import com.solrivia.mobile.AndroidTestModeHelper
import com.solrivia.mobile.BidResult
import com.solrivia.mobile.SolriviaMobileInternal
import com.solrivia.mobile.InitParamsHolder
import com.solrivia.mobile.LoadParams
import com.solrivia.mobile.ResponseData
import com.solrivia.mobile.TestModeHelper
import com.solrivia.mobile.ads.AdChoicesPlacement
import com.solrivia.mobile.ads.AdService
import com.solrivia.mobile.ads.AdSize
import com.solrivia.mobile.ads.AdView
import com.solrivia.mobile.ads.AndroidDeviceDataService
import com.solrivia.mobile.ads.CreativeLog
import com.solrivia.mobile.ads.FetchLogTransport
import com.solrivia.mobile.ads.NoOpAdAttributionKit
import com.solrivia.mobile.ads.NoOpStoreKit
import com.solrivia.mobile.ads.renderWithFallback
import com.solrivia.mobile.ads.scene.Scene
import com.solrivia.mobile.ads.scene.WebViewScene
import com.solrivia.mobile.solriviaNowMs
import com.solrivia.mobile.interstitialads.AndroidAdDialog
import com.solrivia.mobile.interstitialads.rethrowToHost
import com.solrivia.mobile.js.AndroidAppDataService
import com.solrivia.mobile.js.AndroidApplication
import com.solrivia.mobile.js.AndroidDeviceContextService
import com.solrivia.mobile.js.AndroidLocalStorage
import com.solrivia.mobile.js.JSBundleSource
import com.solrivia.mobile.js.JavaScriptEngine
import com.solrivia.mobile.js.JavaScriptModules
import com.solrivia.mobile.js.createJavaScriptEngine
import com.solrivia.mobile.js.logContextFromAppData
import com.solrivia.mobile.js.modules.AdViewController
import com.solrivia.mobile.js.modules.DefaultAdDialog
import com.solrivia.mobile.js.modules.DefaultWebViewChannel
import com.solrivia.mobile.js.modules.DeviceDataServiceModule
import com.solrivia.mobile.js.modules.Fetch
import com.solrivia.mobile.ktx.dpToPx
import com.solrivia.mobile.ktx.openExternalLink
import com.solrivia.mobile.logger.FetchLogService
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.launch

/** 横幅广告视图 */
class BannerView : FrameLayout {

    /**
     * Both scopes are in the companion object, so destroyScope is shared by every BannerView and
     * nothing here cancels it. That lets the teardown of one view run after its own instance scope
     * has been cancelled.
     */
    companion object {
        /**
         * Uncaught exceptions from coroutines launched on either scope end here and are only
         * printed.
         */
        private val crashHandler = CoroutineExceptionHandler { _, throwable ->
            throwable.printStackTrace()
        }
        /** destroy 专用 scope */
        private val destroyScope = CoroutineScope(
            Dispatchers.Main + CoroutineName("SolriviaBannerDestroy") + SupervisorJob() + crashHandler
        )
    }

    /**
     * Callbacks, renders and log sends all run here on Dispatchers.Main, so they can touch views
     * directly. SupervisorJob keeps one failing child from cancelling its siblings.
     */
    private val coroutineScope = CoroutineScope(
        Dispatchers.Main + CoroutineName("SolriviaBannerView") + SupervisorJob() + crashHandler
    )

    /** 广告业务服务 */
    internal val adService: AdService by lazy { AdService(SolriviaMobileInternal.getInstance(), javaScriptEngine) }

    /** 广告视图控制器（切换状态管理） */
    private val adViewController = AdViewController()

    /** 广告尺寸（渲染时会被设置） */
    private var adSize: AdSize? = null

    /** 点击管理器 */
    internal val clickManager = AndroidClickManager(context)

    /** 测试模式帮助类 */
    private val testModeHelper: TestModeHelper = AndroidTestModeHelper()

    /** WebView 通道 */
    private val webViewChannel = DefaultWebViewChannel()

    /** 确认弹窗（Android 端实现） */
    private val adDialog = AndroidAdDialog(context.applicationContext, webViewChannel)

    /** 所有 scene 的 LoadResult 列表 */
    private var sceneResults: List<AdView.LoadResult> = emptyList()

    /** JavaScript 引擎 */
    private val javaScriptEngine: JavaScriptEngine = run {
        // One appDataService instance feeds the JS modules, the bundle source and the log context
        // provider.
        val appDataService = AndroidAppDataService(context.applicationContext, InitParamsHolder)
        val fetch = Fetch()
        // The same Fetch instance backs the JS fetch module and the log transport.
        val fetchLogService = FetchLogService(FetchLogTransport(fetch))
        // Property initializers run in declaration order, so adDialog, webViewChannel and
        // adViewController must stay declared above this block. Moving them below would leave them
        // unset when the engine is built. adService is lazy and reads this engine on first use.
        createJavaScriptEngine(
            context = context.applicationContext,
            javaScriptModules = JavaScriptModules(
                fetch = fetch,
                appDataService = appDataService,
                deviceDataService = DeviceDataServiceModule(
                    AndroidDeviceDataService(context.applicationContext, InitParamsHolder.sdkPlugin)
                ),
                adDialog = DefaultAdDialog(adDialog),
                localStorage = AndroidLocalStorage(context.applicationContext),
                deviceContextService = AndroidDeviceContextService(context.applicationContext),
                adViewController = adViewController,
                application = AndroidApplication(context.applicationContext),
                webViewChannel = webViewChannel,
                storeKit = NoOpStoreKit(),
                adAttributionKit = NoOpAdAttributionKit(),
            ),
            bundleSource = JSBundleSource(
                cacheDir = context.applicationContext.cacheDir.absolutePath,
                appDataService = appDataService,
                logService = fetchLogService,
            ),
            logService = fetchLogService,
            logContextProvider = logContextFromAppData(appDataService)
        )
    }

    /**
     * Whichever constructor runs, the property initializers and init block run after the super
     * call.
     */
    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context, attrs, defStyleAttr
    )

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) : super(
        context, attrs, defStyleAttr, defStyleRes
    )

    /**
     * AdViewController is handed to the JS engine, so scripts switch scenes and dismiss the ad
     * through these two hooks.
     */
    init {
        // 切换 scene（同步）
        adViewController.onSwitch = { scene -> switchScene(scene.toInt()) }
        // 关闭广告（异步）
        adViewController.onDismiss = { coroutineScope.launch { dismiss() } }
    }

    /** 广告加载失败回调 */
    var onFailed: ((String) -> Unit)? = null
    /** 广告加载成功回调 */
    var onLoaded: (() -> Unit)? = null
    /** 展示回调（已添加到视图树） */
    var onDisplayed: (() -> Unit)? = null
    /** 点击回调 */
    var onClicked: (() -> Unit)? = null
    /** 关闭回调（广告实际移除） */
    var onClosed: (() -> Unit)? = null

    // ── 分片竞价 ──────────────────────────────────────────────────────────

    /** 分片竞价控制器 */
    internal val splitBid: BannerSplitBidController by lazy {
        // Created on first use by bid, load(BidResult.Success) or destroy(). Bid failures go to
        // the public onFailed, and render requests come back into startSplitRender.
        BannerSplitBidController(adService, coroutineScope).apply {
            onFailed = { msg -> this@BannerView.onFailed?.invoke(msg) }
            onRender = { requestId, descriptor -> this@BannerView.startSplitRender(requestId, descriptor) }
        }
    }

    /**
     * 用指定尺寸与参数发起**分片竞价**，通过 [callback] 返回竞价结果。
     */
    fun bid(
        adSize: AdSize = AdSize.BANNER_320x50,
        loadParams: LoadParams = LoadParams(),
        callback: (BidResult) -> Unit,
    ) {
        // Test mode is resolved here and the request is built with bidOnly = true, so the service
        // only bids and renders nothing.
        splitBid.bid(bidLoadParams(adSize, loadParams), callback)
    }

    /** 同 [bid] 回调版本，suspend 协程形式。 */
    suspend fun bid(
        adSize: AdSize = AdSize.BANNER_320x50,
        loadParams: LoadParams = LoadParams(),
    ): BidResult = splitBid.bid(bidLoadParams(adSize, loadParams))

    /** 渲染一条成功的 [BidResult.Success]（竞买成功时调用）。 */
    fun load(bidResult: BidResult.Success) {
        // Rendering for this result reaches the view only through the controller's onRender hook.
        splitBid.load(bidResult)
    }

    /** LoadParams → AdService.LoadParams（含 testMode 判定、bidMode）。 */
    private fun bidLoadParams(adSize: AdSize, loadParams: LoadParams) = AdService.LoadParams.from(
        loadParams.copy(testMode = testModeHelper.isTestMode(loadParams.testMode)),
        adSize, rewarded = false, bidOnly = true,
    )

    /** 渲染竞价结果 */
    internal fun startSplitRender(requestId: String, descriptor: BannerSplitBidController.ShowDescriptor) {
        // Cancelling the previous render first means only one job at a time can replace
        // sceneResults and the children.
        renderJob?.cancel()
        renderJob = coroutineScope.async {
            splitBid.renderGuard(
                onError = { ignoreSplitRenderError(it) },
                render = { showSplitDescriptor(requestId, descriptor) },
            )
        }
    }

    // ── 普通加载 ─────────────────────────────────────────────────────────

    /** 加载广告，结果通过 [callback] 返回。 */
    fun load(adSize: AdSize = AdSize.BANNER_320x50, loadParams: LoadParams = LoadParams(), callback: (BannerLoadResult) -> Unit) {
        // The callback runs on the main thread. If the instance scope is cancelled first, it is
        // never invoked.
        coroutineScope.launch {
            callback(load(adSize, loadParams))
        }
    }

    /**
     * The work runs in the instance scope and is awaited, so after destroy() cancels that scope
     * the caller gets a CancellationException instead of a result.
     */
    suspend fun load(
        adSize: AdSize = AdSize.BANNER_320x50,
        loadParams: LoadParams = LoadParams(),
    ): BannerLoadResult = coroutineScope.async {
        // 取消可能已存在的渲染任务
        renderJob?.cancel()
        // Clearing the job means a bid failure leaves no stale render for destroy() to cancel.
        renderJob = null
        // Unlike bidLoadParams, bidOnly is left at its default, so this request is a full load.
        val params = AdService.LoadParams.from(
            loadParams.copy(testMode = testModeHelper.isTestMode(loadParams.testMode)),
            adSize = adSize,
            rewarded = false,
        )
        // On success the caller gets its result as soon as the bid resolves, before rendering
        // ends. A later render failure is reported through reportBadCreative, not through this
        // result.
        when (val result = adService.load(params)) {
            is AdService.Result.Success -> {
                flowLog("bid-success")
                // 异步渲染，立即返回结果给调用方。
                renderJob = coroutineScope.async { show(adSize, result.loadResult) }
                // A missing responseInfo yields an empty ResponseData rather than null.
                BannerLoadSuccess(responseData = result.loadResult.responseInfo ?: ResponseData())
            }
            is AdService.Result.Failure -> {
                flowLog("bid-failure", result.error)
                // A failure with a null error is reported as "unknown error".
                BannerLoadFailure(error = result.error ?: "unknown error")
            }
        }
    }.await()

    /** 标记当前 Banner 是否已被 [destroy] */
    @Volatile
    private var isDestroyed: Boolean = false

    /**
     * 活动中的异步渲染 Deferred（普通 [load] / 竞价 [startSplitRender]），
     * 供 [destroy] 取消，避免销毁后仍更新 UI。
     */
    @Volatile
    private var renderJob: Deferred<Unit>? = null

    /** 销毁 */
    fun destroy() {
        // A second call does nothing, so views and the service are released only once.
        if (isDestroyed) return
        isDestroyed = true
        // 最先取消在途与异步任务，避免释放 WebView 后被回调触达
        renderJob?.cancel()
        renderJob = null
        // Touching splitBid here creates the controller if no bid was ever made, only to destroy
        // it.
        splitBid.destroy()
        // The scope, engine, service and views are captured into locals before launching, so the
        // teardown coroutines keep their own references after this method returns.
        val scope = coroutineScope
        val engine = javaScriptEngine
        val service = adService
        // Only successful results carry a view to release, and failed scenes have none.
        val views = sceneResults.filterIsInstance<AdView.LoadSuccess>().map { it.view }
        sceneResults = emptyList()
        // Views are released on destroyScope, so this still runs after the instance scope is
        // cancelled.
        destroyScope.launch {
            views.forEach { it.release() }
        }
        destroyScope.launch {
            // The instance scope is cancelled only after the service is destroyed, so it stays
            // usable for it. Calling cancel from destroyScope keeps this coroutine from cancelling
            // itself.
            destroyService(service, scope, engine)
        }
    }

    /** 暂停 */
    fun pause() {
    }

    /** 继续 */
    fun resume() {
    }

    // ── 公共渲染成功处理（普通 load / 切片替换复用） ────────────────────

    /**
     * 上报 bad creative（[reason] 为原因），
     * 再依次触发 onLoaded()+onAdLoad() / onDisplayed()+onAdDisplay() / onClosed()+onAdClose()。
     */
    private suspend fun reportBadCreative(reason: String) {
        // A failed render still drives the full lifecycle, so the host sees load, display and
        // close in that order. Each publisher callback is wrapped the same way: cancellation is
        // rethrown, and any other throwable is logged and passed to rethrowToHost. The matching
        // AdService event runs only if that call returns normally.
        CreativeLog.badCreative(adService, reason)
        try {
            onLoaded?.invoke()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            flowLog("publisher-callback-threw", "onLoaded: ${e.message}")
            e.rethrowToHost()
        }
        adService.onAdLoad()
        try {
            onDisplayed?.invoke()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            flowLog("publisher-callback-threw", "onDisplayed: ${e.message}")
            e.rethrowToHost()
        }
        adService.onAdDisplay()
        try {
            onClosed?.invoke()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            flowLog("publisher-callback-threw", "onClosed: ${e.message}")
            e.rethrowToHost()
        }
        adService.onAdClose()
    }

    /** 为 [scene] 创建并配置 [AdView]（挂接回调）；[sceneIndex] 为 scene 在集合中的下标。 */
    private fun createAdView(scene: WebViewScene, sceneIndex: Int): AdView {
        // isInterstitial is false here, and each WebView gets its own BannerMraidJsInterface.
        val adView = AdView(context = context, scene = scene,
            webViewChannel = webViewChannel,
            isInterstitial = false,
            jsInterfaceFactory = { webView -> BannerMraidJsInterface(webView = webView) })

        // 广告内点击
        adView.onClick = { elementIndex ->
            coroutineScope.launch {
                // sceneIndex is captured when the view is created, so each click is attributed to
                // the scene that produced it. onClicked fires before the click is sent to the
                // service.
                onClicked?.invoke()
                sceneElementClick(sceneIndex, elementIndex)
            }
        }
        // 关闭按钮
        adView.onCloseClick = {
            dismiss()
        }
        // AdChoices 角标使用横幅样式，点击打开外链
        adView.setAdChoicesPlacement(AdChoicesPlacement.BANNER)
        // The AdChoices URL opens from the AdView's own context.
        adView.onAdChoicesClick = { url -> adView.context.openExternalLink(url) }
        // WebView 点击
        adView.onWebViewClick = { url ->
            flowLog("click")
            coroutineScope.launch {
                // The URL and the scene are passed along, so the click handler knows which scene
                // produced it.
                handleSceneClick(url, scene, sceneIndex)
            }
        }
        // 切换 scene
        adView.onSwitchScene = { sceneId ->
            switchScene(sceneId)
        }

        return adView
    }

    /** 渲染全部 WebView scene 并缓存 LoadResult，返回第一个结果（可能失败）。 */
    private suspend fun renderScenes(sceneList: List<Scene>?): AdView.LoadResult {
        // Only WebView scenes are rendered, and a null list is treated as empty.
        val webViewScenes = sceneList?.filterIsInstance<WebViewScene>() ?: emptyList()
        if (webViewScenes.isEmpty()) {
            // Clearing the cache still releases the views of any earlier render.
            replaceSceneResults(emptyList())
            return AdView.LoadFailure(error = "scenes is empty")
        }
        val results = mutableListOf<AdView.LoadResult>()
        // Scenes load one after another, and each list index equals the sceneIndex given to
        // createAdView and to onSceneError.
        for ((index, scene) in webViewScenes.withIndex()) {
            val adView = createAdView(scene, index)
            val result = adView.load()
            // Failures stay in the list so that indexes remain aligned with the scene ids used by
            // switchScene.
            if (result is AdView.LoadFailure) {
                adService.onSceneError(index, result.error)
            }
            results.add(result)
        }
        replaceSceneResults(results)
        // Only the first scene decides success. For example, with results [failure, success] the
        // render counts as failed.
        return sceneResults.first()
    }

    /** Views of an earlier render are released as they are replaced, not left to leak. */
    private fun replaceSceneResults(results: List<AdView.LoadResult>) {
        // Views from the previous render are released before the list is replaced.
        sceneResults.filterIsInstance<AdView.LoadSuccess>().forEach { it.view.release() }
        sceneResults = results
    }

    /**
     * 渲染广告（含容错链：scenes -> fallbackScene -> 报错），并统一推进广告生命周期。
     */
    internal suspend fun show(adSize: AdSize, loadResult: AdService.LoadResult) {
        // adSize is set before rendering because switchScene reads its height for the child's
        // layout.
        this.adSize = adSize
        // A failed result without an error string is reported as "render failed".
        val result = renderWithFallback(
            adService = adService,
            scenes = loadResult.scenes ?: emptyList(),
            fallbackScene = loadResult.fallbackScene,
            isSuccess = { it is AdView.LoadSuccess },
            errorOf = { (it as? AdView.LoadFailure)?.error ?: "render failed" },
            render = { renderScenes(it) },
        )
        when (result) {
            is AdView.LoadSuccess -> {
                // The first scene is attached before trackDisplay, so the impression check sees
                // the real attach state.
                switchScene(0)
                flowLog("render-success")
                try {
                    onLoaded?.invoke()
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Throwable) {
                    flowLog("publisher-callback-threw", "onLoaded: ${e.message}")
                    e.rethrowToHost()
                }
                // onAdLoad follows the publisher callback and comes before any display event.
                adService.onAdLoad()
                // 视图挂到窗口后再上报展示
                trackDisplay(result.view)
            }

            is AdView.LoadFailure -> reportBadCreative(result.error)
        }
    }

    /** 视图已挂到窗口时立即触发展示；否则等挂载后再触发 onDisplayed / onAdDisplay。 */
    private fun trackDisplay(view: View) {
        // A view already in a window fires the impression at once. Otherwise it waits for the
        // first attach.
        if (view.isAttachedToWindow) {
            fireDisplay()
        } else {
            view.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
                override fun onViewAttachedToWindow(v: View) {
                    // Only the first attach is an impression; a later detach and attach is not.
                    v.removeOnAttachStateChangeListener(this)
                    fireDisplay()
                }
                // Detaching is ignored, and the listener is already gone after the first attach.
                override fun onViewDetachedFromWindow(v: View) = Unit
            })
        }
    }

    /**
     * The display events run in the instance scope, so no impression is sent once that scope is
     * cancelled.
     */
    private fun fireDisplay() {
        flowLog("impression")
        // The flowLog call above is sent even when this coroutine is cancelled before it runs.
        coroutineScope.launch {
            try {
                onDisplayed?.invoke()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                flowLog("publisher-callback-threw", "onDisplayed: ${e.message}")
                e.rethrowToHost()
            }
            adService.onAdDisplay()
        }
    }

    // ── Scene 内部 UI 逻辑 ──────────────────────────────────────────────

    /** 切换显示的 scene */
    internal fun switchScene(scene: Int) {
        // The id is logged before the range check, so out-of-range requests are also logged.
        flowLog("scene-switch", scene.toString())
        // 校验下标
        if (scene < 0 || scene >= sceneResults.size) return
        // The old child is removed even when the target scene failed, and a failed scene at a
        // valid index leaves the banner empty.
        removeAllViews()
        val result = sceneResults[scene]
        if (result is AdView.LoadSuccess) {
            val view = result.view
            addView(
                view,
                ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    adSize?.height?.dpToPx(context)?.toInt() ?: ViewGroup.LayoutParams.WRAP_CONTENT,
                )
            )
        }
    }

    /** 关闭广告 */
    internal fun dismiss() {
        // Views are removed but not released, and they stay in sceneResults until the next render
        // or destroy() releases them.
        flowLog("close")
        coroutineScope.launch {
            removeAllViews()
            try {
                onClosed?.invoke()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                flowLog("publisher-callback-threw", "onClosed: ${e.message}")
                e.rethrowToHost()
            }
            adService.onAdClose()
        }
    }

    /** 记录广告流程日志。[detail] 为补充说明。 */
    internal fun flowLog(event: String, detail: String? = null) {
        // The timestamp is taken before launching, so the log records when the event happened, not
        // when it was sent.
        val ts = solriviaNowMs()
        coroutineScope.launch { adService.sendLog(event, null, null, ts, detail) }
    }
}
