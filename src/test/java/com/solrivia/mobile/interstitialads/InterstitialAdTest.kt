package com.solrivia.mobile.interstitialads

import android.app.Activity
import android.app.Application
import com.applovin.mediation.adapter.listeners.MaxRewardedAdapterListener
import com.applovin.mediation.adapter.parameters.MaxAdapterResponseParameters
import com.applovin.sdk.AppLovinSdk
import com.solrivia.ads.adapter.applovin.SolriviaMediationAdapter
import com.solrivia.mobile.InitParams
import com.solrivia.mobile.InitResult
import com.solrivia.mobile.LoadParams
import com.solrivia.mobile.PageLoadingWebView
import com.solrivia.mobile.SolriviaMobile
import com.solrivia.mobile.SolriviaStandIn
import com.solrivia.mobile.ads.BaseMraidJsInterface
import com.solrivia.mobile.ads.SolriviaJsInterface
import com.solrivia.mobile.js.JavaScriptEngine
import com.solrivia.mobile.rewardedads.RewardedAd
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.launch
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PageLoadingWebView::class], qualifiers = "w360dp-h740dp")
class InterstitialAdTest {
    private lateinit var app: Application
    private lateinit var standIn: SolriviaStandIn
    /**
     * A concurrent list, because waitFor polls it from the test thread while ad callbacks append
     * to it.
     */
    private val calls = CopyOnWriteArrayList<String>()

    @Before
    fun setUp() {
        app = RuntimeEnvironment.getApplication()
        standIn = SolriviaStandIn().start(app)
        // Blocks until the initialize callback delivers its result, so no test loads before the
        // SDK is ready.
        SolriviaStandIn.await<InitResult> { SolriviaMobile.initialize(app, InitParams("demo-key"), it) }
    }

    @After
    fun tearDown() {
        SolriviaMobile.onDestroy()
        standIn.stop()
    }

    /**
     * Points every callback at calls so tests can compare the exact order. A failure records its
     * message, for example "failed: not loaded".
     */
    private fun <T : InterstitialAdBase> T.recording(): T = apply {
        onLoaded = { calls += "loaded" }
        onDisplayed = { calls += "displayed" }
        onClicked = { calls += "clicked" }
        onClosed = { calls += "closed" }
        onFailed = { calls += "failed: $it" }
    }

    /**
     * Waits for both the load result and the onLoaded callback, so "loaded" is already in calls
     * when the caller's assertions run.
     */
    private fun load(ad: InterstitialAdBase, placement: String): InterstitialLoadResult? {
        var result: InterstitialLoadResult? = null
        ad.load(LoadParams(placementName = placement)) { result = it }
        SolriviaStandIn.waitFor { result != null && "loaded" in calls }
        return result
    }

    /**
     * Shows the ad, waits until an activity start is queued on the application, then returns the
     * controller of that ad screen.
     */
    private fun showScreen(ad: InterstitialAdBase) = ad.show().let {
        SolriviaStandIn.waitFor { shadowOf(app).peekNextStartedActivity() != null }
        SolriviaStandIn.startedAdScreen(app)
    }

    @Test
    fun loadRendersTheScenesAndReportsLoad() {
        val ad = InterstitialAd(app).recording()
        assertEquals("req-1", (load(ad, "level-end") as InterstitialLoadSuccess).responseData.requestId)
        assertTrue(SolriviaStandIn.waitFor { "load" in standIn.eventNames() })
        assertEquals(listOf("loaded"), calls)
    }

    @Test
    fun showDisplaysClicksSwitchesAndCloses() {
        val ad = InterstitialAd(app).recording()
        load(ad, "level-end")
        val screen = showScreen(ad)
        assertTrue(SolriviaStandIn.waitFor { "display" in standIn.eventNames() })
        // The scene shown first is kept so later steps can reach its creative's bridges and detect
        // the switch.
        val first = SolriviaStandIn.shownScene(screen.get())
        (shadowOf(SolriviaStandIn.creativeOf(first)).getJavascriptInterface("jsBridge") as BaseMraidJsInterface).open("https://advertiser.example/landing")
        assertTrue(SolriviaStandIn.waitFor { "scene-click" in standIn.eventNames() })
        assertEquals("https://advertiser.example/landing", shadowOf(app).nextStartedActivity.dataString)
        // Back is ignored while the ad shows, so the screen must not finish.
        @Suppress("DEPRECATION") screen.get().onBackPressed()
        assertFalse(screen.get().isFinishing)
        (shadowOf(SolriviaStandIn.creativeOf(first)).getJavascriptInterface("solriviaBridge") as SolriviaJsInterface).switchScene(1)
        assertTrue(SolriviaStandIn.waitFor { SolriviaStandIn.shownScene(screen.get()) !== first })
        // Only the template's Close view finishes the screen. closed is reported once the
        // controller destroys it.
        SolriviaStandIn.templateView(SolriviaStandIn.shownScene(screen.get()), "Close").performClick()
        assertTrue(screen.get().isFinishing)
        screen.pause().stop().destroy()
        assertTrue(SolriviaStandIn.waitFor { "closed" in calls })
        assertEquals(listOf("loaded", "displayed", "clicked", "closed"), calls)
    }

    @Test
    fun loadWhileShowingIsRefusedUntilTheAdCloses() {
        val ad = InterstitialAd(app).recording()
        load(ad, "level-end")
        val screen = showScreen(ad)
        assertTrue(SolriviaStandIn.waitFor { "displayed" in calls })
        // A second load while the ad is displayed fails at once with a fixed message.
        val refused = SolriviaStandIn.await<InterstitialLoadResult> { ad.load(LoadParams(placementName = "level-end"), it) }
        assertEquals(InterstitialLoadFailure("Load failure: an ad is currently showing"), refused)
        assertEquals(1, standIn.bodiesOf("/ad/bid").size)
        screen.pause().stop().destroy()
        assertTrue(SolriviaStandIn.waitFor { "closed" in calls })
        // After closed, the same ad object can load again.
        assertTrue(SolriviaStandIn.await<InterstitialLoadResult> { ad.load(LoadParams(placementName = "level-end"), it) } is InterstitialLoadSuccess)
    }

    @Test
    fun bundleShowsTheScenesTheAdLoaded() {
        val ad = InterstitialAd(app).recording()
        load(ad, "level-end")
        // The bundle asks its dialog module to show: the dialog the ad loaded its scenes into.
        val engine = InterstitialAdBase::class.java.getDeclaredField("javaScriptEngine")
            .apply { isAccessible = true }.get(ad) as JavaScriptEngine
        // Runs the bundle's show call on the ad's own coroutine scope, reaching the engine through
        // the private field read above.
        ad.coroutineScope.launch { engine.evaluateJavaScript("bridge('adDialog.show', {}); 0") }
        assertTrue(SolriviaStandIn.waitFor { shadowOf(app).peekNextStartedActivity() != null })
        val screen = SolriviaStandIn.startedAdScreen(app)
        assertFalse(screen.get().isFinishing)
        screen.pause().stop().destroy()
    }

    @Test
    fun rewardedGrantsTheRewardBeforeClose() {
        val ad = RewardedAd(app).recording().apply { onRewarded = { calls += "rewarded" } }
        load(ad, "level-end")
        // A RewardedAd marks its bid request with request.rewarded set to true.
        assertTrue(org.json.JSONObject(standIn.bodiesOf("/ad/bid").single()).getJSONObject("request").getBoolean("rewarded"))
        val screen = showScreen(ad)
        SolriviaStandIn.waitFor { "displayed" in calls }
        // Destroying the screen without pressing Close still yields rewarded before closed.
        screen.pause().stop().destroy()
        assertTrue(SolriviaStandIn.waitFor { "closed" in calls })
        assertEquals(listOf("loaded", "displayed", "rewarded", "closed"), calls)
    }

    @Test
    fun showBeforeLoadAndNoFillFail() {
        val ad = InterstitialAd(app).recording()
        // Showing with nothing loaded reports failure through onFailed instead of opening a
        // screen.
        ad.show()
        assertTrue(SolriviaStandIn.waitFor { "failed: not loaded" in calls })
        // The NO_FILL placement makes the load fail with the message "no fill".
        val result = SolriviaStandIn.await<InterstitialLoadResult> { ad.load(LoadParams(placementName = SolriviaStandIn.NO_FILL), it) }
        assertEquals(InterstitialLoadFailure("no fill"), result)
    }

    @Test
    fun creativeThatFailsToRenderIsReportedAsBadCreative() {
        val ad = RewardedAd(app).recording().apply { onRewarded = { calls += "rewarded" } }
        // The BAD_CREATIVE placement loads normally but fails when its creative renders.
        load(ad, SolriviaStandIn.BAD_CREATIVE)
        ad.show()
        assertTrue(SolriviaStandIn.waitFor { "closed" in calls })
        assertTrue(SolriviaStandIn.waitFor { "bad-creative" in standIn.eventNames() })
        // No ad screen is started, yet the callbacks still run through displayed, rewarded and
        // closed, and the server records bad-creative.
        assertTrue(shadowOf(app).peekNextStartedActivity() == null)
        assertEquals(listOf("loaded", "displayed", "rewarded", "closed"), calls)
    }

    @Test
    fun maxRewardedReportsTheRewardBeforeHidden() {
        // Init params are set on the adapter class before the adapter is built and initialized.
        SolriviaMediationAdapter.setInitParams(InitParams("demo-key"))
        val adapter = SolriviaMediationAdapter(AppLovinSdk.getInstance(app))
        // The AppLovin SDK outlives each test's application, so the host activity gives the context.
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        var ready = false
        adapter.initialize(null, host) { _, _ -> ready = true }
        SolriviaStandIn.waitFor { ready }
        // The parameters proxy answers only the placement id and returns null for every other
        // method.
        val parameters = SolriviaStandIn.proxy(MaxAdapterResponseParameters::class.java) { method, _ ->
            if (method == "getThirdPartyAdPlacementId") "max-rewarded" else null
        }
        // The listener proxy records the name of each method MAX would call on it.
        val listener = SolriviaStandIn.proxy(MaxRewardedAdapterListener::class.java) { method, _ -> calls += method; null }
        adapter.loadRewardedAd(parameters, host, listener)
        SolriviaStandIn.waitFor { "onRewardedAdLoaded" in calls }
        adapter.showRewardedAd(parameters, host, listener)
        SolriviaStandIn.waitFor { shadowOf(app).peekNextStartedActivity() != null }
        val screen = SolriviaStandIn.startedAdScreen(app)
        SolriviaStandIn.waitFor { "onRewardedAdDisplayed" in calls }
        screen.pause().stop().destroy()
        SolriviaStandIn.waitFor { "onRewardedAdHidden" in calls }
        // The adapter must report onUserRewarded before onRewardedAdHidden.
        assertEquals(listOf("onRewardedAdLoaded", "onRewardedAdDisplayed", "onUserRewarded", "onRewardedAdHidden"), calls)
        // Destroys the adapter here, since tearDown only destroys the SDK.
        adapter.onDestroy()
    }
}
