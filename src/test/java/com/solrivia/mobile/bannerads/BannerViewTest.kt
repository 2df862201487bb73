/*
 * Checks BannerView end to end against the recording server: loading renders the creative and
 * reports load and display, clicks open the landing URL, and a reload or destroy releases the
 * earlier ad. Split bids report win, loss and expiry, WebView loads time out, and the MAX banner
 * adapter loads and fails. The PageLoadingWebView shadow makes each loaded page fire the started,
 * committed and finished client callbacks. setUp initializes the SDK with privacy params and
 * custom props, then puts an empty LinearLayout into an activity. Each banner's callbacks append
 * labels to calls, so the tests assert both which callbacks fired and their order.
 */
package com.solrivia.mobile.bannerads

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import com.applovin.mediation.MaxAdFormat
import com.applovin.mediation.adapter.listeners.MaxAdViewAdapterListener
import com.applovin.mediation.adapter.parameters.MaxAdapterResponseParameters
import com.applovin.sdk.AppLovinSdk
import com.solrivia.ads.adapter.applovin.SolriviaMediationAdapter
import com.solrivia.mobile.BidResult
import com.solrivia.mobile.InitParams
import com.solrivia.mobile.InitResult
import com.solrivia.mobile.LoadParams
import com.solrivia.mobile.PrivacyParams
import com.solrivia.mobile.SolriviaMobile
import com.solrivia.mobile.SolriviaStandIn
import com.solrivia.mobile.PageLoadingWebView
import com.solrivia.mobile.ads.AdSize
import com.solrivia.mobile.ads.AdWebView
import com.solrivia.mobile.ads.AdWebViewClient
import com.solrivia.mobile.ads.BaseMraidJsInterface
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PageLoadingWebView::class])
class BannerViewTest {
    private lateinit var app: Application
    private lateinit var standIn: SolriviaStandIn
    private lateinit var screen: LinearLayout
    /**
     * A copy-on-write list is used because callbacks may append while the test reads or filters
     * the list.
     */
    private val calls = CopyOnWriteArrayList<String>()

    @Before
    fun setUp() {
        app = RuntimeEnvironment.getApplication()
        standIn = SolriviaStandIn().start(app)
        // The privacy string and the level=3 custom prop given here are checked in the first
        // test's bid request.
        SolriviaStandIn.await<InitResult> { SolriviaMobile.initialize(app, InitParams("demo-key", PrivacyParams(usPrivacyString = "1YN-"), mapOf("level" to "3")), it) }
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        screen = LinearLayout(activity)
        // The layout is the activity's content, so any banner added to it is attached to a window.
        activity.setContentView(screen)
    }

    @After
    fun tearDown() {
        SolriviaMobile.onDestroy()
        standIn.stop()
    }

    /**
     * Each banner is attached to the screen as it is created; the detach test removes it again.
     */
    private fun banner() = BannerView(screen.context).apply {
        onLoaded = { calls += "loaded" }
        onDisplayed = { calls += "displayed" }
        onClicked = { calls += "clicked" }
        onClosed = { calls += "closed" }
        onFailed = { calls += "failed: $it" }
        screen.addView(this)
    }

    private fun load(view: BannerView, params: LoadParams) =
        SolriviaStandIn.await<BannerLoadResult> { view.load(AdSize.BANNER_320x50, params, it) }

    /**
     * The cast throws if the bid failed or no result came within 30 s.
     */
    private fun bid(view: BannerView, placement: String) =
        SolriviaStandIn.await<BidResult> { view.bid(AdSize.BANNER_320x50, LoadParams(placementName = placement), it) } as BidResult.Success

    @Test
    fun loadRendersTheCreativeAndReportsLoadAndDisplay() {
        val view = banner()
        val result = load(view, LoadParams(placementName = "home", testMode = true, testGaid = "test-gaid"))
        // The server numbers its bid answers from 1, and this is the first bid this test's server
        // answers, hence req-1.
        assertEquals("req-1", (result as BannerLoadSuccess).responseData.requestId)
        assertTrue(SolriviaStandIn.waitFor { standIn.eventNames().containsAll(listOf("load", "display")) })
        assertEquals(listOf("loaded", "displayed"), calls)
        // Privacy params, custom props and test mode travel with the request.
        val request = JSONObject(standIn.bodiesOf("/ad/bid").single()).getJSONObject("request")
        assertEquals("1YN-", request.getJSONObject("privacyParams").getString("usPrivacyString"))
        assertEquals("3", request.getJSONObject("customProps").getString("level"))
        assertEquals("test-gaid", request.getString("testGaid"))
        assertTrue(request.getBoolean("testMode"))
    }

    @Test
    fun creativeClickOpensTheUrlAndReportsTheClick() {
        val view = banner()
        val result = load(view, LoadParams(placementName = "home"))
        // The message lists the result, callbacks and events so a timeout shows how far the load
        // got.
        assertTrue("$result $calls ${standIn.eventNames()}", SolriviaStandIn.waitFor { "displayed" in calls })
        val creative = SolriviaStandIn.creativeOf(view.getChildAt(0) as ViewGroup)
        (shadowOf(creative).getJavascriptInterface("jsBridge") as BaseMraidJsInterface).open("https://advertiser.example/landing")
        assertTrue(SolriviaStandIn.waitFor { "scene-click" in standIn.eventNames() })
        assertTrue("clicked" in calls)
        // The click opens the landing URL as an ACTION_VIEW intent, taken from the application's
        // started activities.
        val opened = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals("https://advertiser.example/landing", opened.dataString)
    }

    @Test
    fun bannerRenderedWhileDetachedIsDisplayedOnceAndAReloadReleasesTheEarlierCreative() {
        val view = banner().also { screen.removeView(it) }
        load(view, LoadParams(placementName = "home"))
        assertTrue(SolriviaStandIn.waitFor { "load" in standIn.eventNames() })
        // While the banner is detached, only loaded is reported.
        assertEquals(listOf("loaded"), calls)
        // The impression waits for the attach; a later detach and attach is no new impression.
        screen.addView(view)
        shadowOf(Looper.getMainLooper()).idle()
        screen.removeView(view)
        shadowOf(Looper.getMainLooper()).idle()
        screen.addView(view)
        shadowOf(Looper.getMainLooper()).idle()
        // Attach, detach and attach again give one displayed, so the impression is counted once
        // per loaded ad.
        assertEquals(listOf("loaded", "displayed"), calls)
        val first = SolriviaStandIn.creativeOf(view.getChildAt(0) as ViewGroup)
        load(view, LoadParams(placementName = "home"))
        // The four entries are loaded and displayed for each of the two loads, the second
        // displaying at once because the view is attached.
        assertTrue(SolriviaStandIn.waitFor { calls.size == 4 })
        assertTrue(SolriviaStandIn.creativeOf(view.getChildAt(0) as ViewGroup) !== first)
        // The earlier creative loses its jsBridge interface once the reload releases it.
        assertNull(shadowOf(first).getJavascriptInterface("jsBridge"))
    }

    @Test
    fun loadTimeoutIsReportedOnce() {
        val errors = mutableListOf<String>()
        val client = AdWebViewClient(timeoutMsec = 100).apply { onError = { errors += it } }
        val webView = AdWebView(screen.context).apply { webViewClient = client }
        // The page and a redirect each arm a timer, and so does the blank page release loads.
        client.onPageStarted(webView, "https://creative.example/", null)
        client.onPageStarted(webView, "https://creative.example/next", null)
        // Both pages started less than 100 ms apart; after 150 ms both timers have passed, yet
        // only one error may be reported.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150))
        client.onPageStarted(webView, "about:blank", null)
        // The blank page armed a further timer that also passes, and the list must still hold a
        // single error.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150))
        assertEquals(listOf("WebView load timed out in 100 ms"), errors)
    }

    @Test
    fun splitBidReportsWinAndLossAndMarksTheDisplayedBid() {
        val won = banner()
        val bid = bid(won, "split")
        // Notifying the win before loading sends the bid's request id to /ad/win.
        bid.notifyWin()
        won.load(bid)
        assertTrue(SolriviaStandIn.waitFor {
            standIn.bodiesOf("/ad/win").isNotEmpty() && standIn.eventNames().containsAll(listOf("displayed-bid", "load", "display"))
        })
        assertEquals(bid.responseData.requestId, JSONObject(standIn.bodiesOf("/ad/win").single()).getString("requestId"))
        // The engine's sequence numbers show the bid was marked as displayed before the load
        // event.
        assertTrue(standIn.seqOf("displayed-bid") < standIn.seqOf("load"))
        val lost = bid(banner(), "split")
        // The loss carries the winning network and its price to /ad/loss.
        lost.notifyLoss("other-network", 2.5)
        assertTrue(SolriviaStandIn.waitFor { standIn.bodiesOf("/ad/loss").isNotEmpty() })
        assertEquals("other-network", JSONObject(standIn.bodiesOf("/ad/loss").single()).getString("winner"))
    }

    @Test
    fun wonBidThatExpiresIsReleasedAndCannotBeLoaded() {
        val view = banner()
        // For SHORT_TTL the server sets exp to 1 instead of 300, so the won bid expires and a
        // release request is sent.
        val bid = bid(view, SolriviaStandIn.SHORT_TTL)
        bid.notifyWin()
        assertTrue(SolriviaStandIn.waitFor { standIn.bodiesOf("/ad/release").isNotEmpty() })
        view.load(bid)
        // Loading the released bid reports a failure through onFailed.
        assertTrue(SolriviaStandIn.waitFor { calls.any { it.startsWith("failed") } })
    }

    @Test
    fun destroyReleasesTheAdAndNoFillFails() {
        val view = banner()
        load(view, LoadParams(placementName = "home"))
        // Not asserted: the destroy check below does not need the display to have happened.
        SolriviaStandIn.waitFor { "displayed" in calls }
        view.destroy()
        assertTrue(SolriviaStandIn.waitFor { "destroy" in standIn.eventNames() })
        // The server answers NO_FILL with the error "no fill", which arrives as the load's
        // failure.
        assertEquals(BannerLoadFailure("no fill"), load(banner(), LoadParams(placementName = SolriviaStandIn.NO_FILL)))
    }

    @Test
    fun maxBannerLoadsAndNoFillFails() {
        // Init params are set first, as the adapter fails its init without them.
        SolriviaMediationAdapter.setInitParams(InitParams("demo-key"))
        val adapter = SolriviaMediationAdapter(AppLovinSdk.getInstance(app))
        // The AppLovin SDK outlives each test's application, so the host activity gives the context.
        val host = screen.context as Activity
        var ready = false
        // ready is set whatever the status, since this test only needs the init to finish.
        adapter.initialize(null, host) { _, _ -> ready = true }
        SolriviaStandIn.waitFor { ready }
        for (placement in listOf("max-banner", SolriviaStandIn.NO_FILL)) {
            // Only getThirdPartyAdPlacementId answers with the placement; every other method
            // returns null, 0 or false.
            val parameters = SolriviaStandIn.proxy(MaxAdapterResponseParameters::class.java) { method, _ ->
                if (method == "getThirdPartyAdPlacementId") placement else null
            }
            val listener = SolriviaStandIn.proxy(MaxAdViewAdapterListener::class.java) { method, args ->
                calls += method
                // Every listener method name is recorded, and a loaded ad view is added to the
                // screen so it is attached and can report its display.
                if (method == "onAdViewAdLoaded") screen.addView(args[0] as View)
                null
            }
            val before = calls.size
            adapter.loadAdViewAd(parameters, MaxAdFormat.BANNER, host, listener)
            // Only calls made after this load are checked, so the first placement's entries do not
            // end the wait for the second.
            SolriviaStandIn.waitFor { calls.drop(before).any { it == "onAdViewAdDisplayed" || it == "onAdViewAdLoadFailed" } }
        }
        // The first placement loads and displays, and the NO_FILL placement fails without loading.
        assertEquals(listOf("onAdViewAdLoaded", "onAdViewAdDisplayed", "onAdViewAdLoadFailed"), calls)
        adapter.onDestroy()
    }
}
