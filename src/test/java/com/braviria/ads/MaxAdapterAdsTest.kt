/*
 * Checks BraviriaMediationAdapter's load and show paths for interstitial, rewarded, MREC and
 * banner ads against a BraviriaAdStandIn. Before each test the SDK is started against the server
 * and the adapter is initialized with the same app_id. MAX's parameter and listener interfaces are
 * dynamic proxies from stub: getters answer from a map or a default, and every call whose name
 * starts with "on" is appended to calls. Full-screen ads are opened from the host's started intent
 * and driven through the page's event bridge; ad views are driven through the WebView inside the
 * view the adapter hands back.
 */
package com.braviria.ads

import android.app.Activity
import android.app.Application
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import com.applovin.mediation.MaxAdFormat
import com.applovin.mediation.adapter.MaxAdapterError
import com.applovin.mediation.adapter.listeners.MaxAdViewAdapterListener
import com.applovin.mediation.adapter.listeners.MaxInterstitialAdapterListener
import com.applovin.mediation.adapter.listeners.MaxRewardedAdapterListener
import com.applovin.mediation.adapter.parameters.MaxAdapterInitializationParameters
import com.applovin.mediation.adapter.parameters.MaxAdapterResponseParameters
import com.applovin.sdk.AppLovinSdk
import com.braviria.ads.BraviriaAdStandIn.Companion.openAdScreen
import com.braviria.ads.BraviriaAdStandIn.Companion.pageEvents
import com.braviria.ads.BraviriaAdStandIn.Companion.webView
import com.braviria.internal.waitUntil
import com.elneren.adapters.custom.braviria.BraviriaMediationAdapter
import java.lang.reflect.Proxy
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The MAX adapter's ad jobs, with the test playing MAX: its listeners record each call.
 */
@RunWith(RobolectricTestRunner::class)
class MaxAdapterAdsTest {
    private val server = BraviriaAdStandIn()
    private val calls = CopyOnWriteArrayList<String>()
    private lateinit var host: Activity
    private lateinit var adapter: BraviriaMediationAdapter

    @Before
    fun start() {
        server.start()
        val app = RuntimeEnvironment.getApplication() as Application
        server.startSdk(app)
        host = Robolectric.buildActivity(Activity::class.java).setup().get()
        adapter = BraviriaMediationAdapter(AppLovinSdk.getInstance(app))
        // Only getServerParameters is answered; the adapter is given no completion listener.
        adapter.initialize(stub<MaxAdapterInitializationParameters>(mapOf("getServerParameters" to Bundle().apply { putString("app_id", "app-key-ads") })), host, null)
    }

    @After
    fun stop() = server.stop()

    /** A MAX interface whose getters answer from [values] and whose other calls are recorded. */
    private inline fun <reified T> stub(values: Map<String, Any?> = emptyMap()): T =
        Proxy.newProxyInstance(T::class.java.classLoader, arrayOf(T::class.java)) { _, method, args ->
            when {
                // Values from the map win over the defaults below.
                method.name in values -> values[method.name]
                // A proxy returning null for a primitive return type throws NullPointerException,
                // so Boolean and Long getters get false and 0L.
                method.returnType == Boolean::class.javaPrimitiveType -> false
                method.returnType == Long::class.javaPrimitiveType -> 0L
                // Other getters, those not named "on…", answer null.
                !method.name.startsWith("on") -> null
                else -> {
                    val arg = args?.firstOrNull()
                    // Records the callback name, with the error code for a MaxAdapterError or "
                    // view" for a View, for example "onAdViewAdLoadFailed -5200".
                    calls += method.name + when (arg) {
                        is MaxAdapterError -> " ${arg.code}"
                        is View -> " view"
                        else -> ""
                    }
                    null
                }
            }
        } as T

    /**
     * The placement id doubles as the instance name, the bid response is "bid-<id>", and bids
     * expire after 60000 ms.
     */
    private fun params(id: String) = stub<MaxAdapterResponseParameters>(
        mapOf("getThirdPartyAdPlacementId" to id, "getAdUnitId" to "max-unit", "getBidResponse" to "bid-$id", "getBidExpirationMillis" to 60000L)
    )

    @Test
    fun interstitialAndRewardedLoadAndShowThroughMax() {
        val interstitial = stub<MaxInterstitialAdapterListener>()
        adapter.loadInterstitialAd(params("inter-1"), host, interstitial)
        assertTrue(waitUntil { "onInterstitialAdLoaded" in calls })
        val data = server.adRequests.single().getJSONObject("data")
        // The adapter carries MAX's values into the ad request: the network name, the placement id
        // as instanceName, and the bid response.
        assertEquals("applovin", data.getString("mediationNetwork"))
        assertEquals("inter-1", data.getString("instanceName"))
        assertEquals("bid-inter-1", data.getString("bidResponse"))
        // Show is called with the same params as the load.
        adapter.showInterstitialAd(params("inter-1"), host, interstitial)
        var screen = openAdScreen(host)
        pageEvents(webView(screen)).triggerEvent("shown", null, 0, null)
        pageEvents(webView(screen)).triggerEvent("click", null, 0, null)
        pageEvents(webView(screen)).triggerEvent("close", null, 0, null)
        assertTrue(waitUntil { screen.get().isFinishing })
        screen.pause().stop().destroy()
        assertTrue(waitUntil { "onInterstitialAdHidden" in calls })

        val rewarded = stub<MaxRewardedAdapterListener>()
        adapter.loadRewardedAd(params("rew-1"), host, rewarded)
        assertTrue(waitUntil { "onRewardedAdLoaded" in calls })
        adapter.showRewardedAd(params("rew-1"), host, rewarded)
        screen = openAdScreen(host)
        pageEvents(webView(screen)).triggerEvent("shown", null, 0, null)
        // For the rewarded ad, "complete" produces onUserRewarded before the ad is hidden.
        pageEvents(webView(screen)).triggerEvent("complete", null, 0, null)
        pageEvents(webView(screen)).triggerEvent("close", null, 0, null)
        assertTrue(waitUntil { screen.get().isFinishing })
        screen.pause().stop().destroy()
        assertTrue(waitUntil { "onRewardedAdHidden" in calls })
        // Interstitial then rewarded callbacks, each in event order; the rewarded ad has no click.
        assertEquals(
            listOf(
                "onInterstitialAdLoaded", "onInterstitialAdDisplayed", "onInterstitialAdClicked", "onInterstitialAdHidden",
                "onRewardedAdLoaded", "onRewardedAdDisplayed", "onUserRewarded", "onRewardedAdHidden",
            ),
            calls,
        )
    }

    @Test
    fun loadsEndingAfterOnDestroyAreNotForwarded() {
        adapter.loadInterstitialAd(params("inter-2"), host, stub<MaxInterstitialAdapterListener>())
        adapter.loadRewardedAd(params("rew-2"), host, stub<MaxRewardedAdapterListener>())
        // onDestroy is called while both loads are still pending; each ad is then reported as a
        // loss, and neither listener receives a call.
        adapter.onDestroy()
        assertTrue(waitUntil { server.hits.count { it.startsWith("/loss/") } == 2 })
        assertEquals(emptyList<String>(), calls)
    }

    /**
     * The test takes the ad view to be a ViewGroup whose first child is the ad's WebView.
     */
    private fun bannerWeb(view: View) = (view as ViewGroup).getChildAt(0) as WebView

    @Test
    fun bannerAndMrecLoadShowAndGetClicked() {
        var banner: View? = null
        val listener = stub<MaxAdViewAdapterListener>(mapOf())
        // Wraps the stub so the loaded view can be captured, then forwards each call to the stub
        // so it is still recorded.
        val recording = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(MaxAdViewAdapterListener::class.java)) { _, m, args ->
            if (m.name == "onAdViewAdLoaded") banner = args[0] as View
            // args is null for methods without parameters, so it is replaced before spreading.
            m.invoke(listener, *(args ?: emptyArray()))
        } as MaxAdViewAdapterListener
        adapter.loadAdViewAd(params("mrec-1"), MaxAdFormat.MREC, host, recording)
        assertTrue(waitUntil { banner != null })
        // An MREC is requested as adType "banner" with a width of 300 and a height of 250.
        assertEquals(listOf("banner", 300, 250), server.adRequests.single().getJSONObject("data").let {
            listOf(it.getString("adType"), it.getInt("width"), it.getInt("height"))
        })

        // Cleared so the next wait ends only on the second load.
        banner = null
        adapter.loadAdViewAd(params("banner-1"), MaxAdFormat.BANNER, host, recording)
        assertTrue(waitUntil { banner != null })
        // A banner is requested with a height of 50.
        assertEquals(50, server.adRequests.last().getJSONObject("data").getInt("height"))
        val web = bannerWeb(banner!!)
        assertTrue(waitUntil { shadowOf(web).lastLoadDataWithBaseURL != null })
        pageEvents(web).triggerEvent("shown", null, 0, null)
        pageEvents(web).triggerEvent("click", null, 0, null)
        assertTrue(waitUntil { "onAdViewAdClicked" in calls })
        // onDestroy after the banner was shown reports its win; it is the second ad this server
        // served, hence ad-2-banner.
        adapter.onDestroy()
        assertTrue(waitUntil { "/win/ad-2-banner" in server.hits })
        // Both loads report a view, but only the banner got page events, so only it is displayed
        // and clicked.
        assertEquals(listOf("onAdViewAdLoaded view", "onAdViewAdLoaded view", "onAdViewAdDisplayed", "onAdViewAdClicked"), calls)
    }

    @Test
    fun bannerNoFillFailsTheLoad() {
        // The single empty answer fails the banner load, recorded with the error code -5200.
        server.noFill.set(1)
        adapter.loadAdViewAd(params("banner-2"), MaxAdFormat.BANNER, host, stub<MaxAdViewAdapterListener>())
        assertTrue(waitUntil { calls.isNotEmpty() })
        assertEquals(listOf("onAdViewAdLoadFailed -5200"), calls)
    }
}
