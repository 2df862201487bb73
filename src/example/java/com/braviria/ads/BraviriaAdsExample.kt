package com.braviria.ads

import android.app.Activity
import android.app.Application
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import com.applovin.mediation.MaxAdFormat
import com.applovin.mediation.adapter.listeners.MaxAdViewAdapterListener
import com.applovin.mediation.adapter.listeners.MaxInterstitialAdapterListener
import com.applovin.mediation.adapter.listeners.MaxRewardedAdapterListener
import com.applovin.mediation.adapter.parameters.MaxAdapterInitializationParameters
import com.applovin.mediation.adapter.parameters.MaxAdapterResponseParameters
import com.applovin.sdk.AppLovinSdk
import com.braviria.ads.BraviriaAdStandIn.Companion.openAdScreen
import com.braviria.ads.BraviriaAdStandIn.Companion.pageEvents
import com.braviria.ads.BraviriaAdStandIn.Companion.pageVideo
import com.braviria.ads.BraviriaAdStandIn.Companion.webView
import com.braviria.internal.waitUntil
import com.elneren.adapters.custom.braviria.BraviriaMediationAdapter
import java.lang.reflect.Proxy
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * Plays a game showing Braviria full-screen ads and banners, directly and through MAX, against the
 * stand-in ad server; the test does the page's part (its script's calls to the bridges).
 * Run: mvn -B -o test -Dtest=BraviriaAdsExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner::class)
class BraviriaAdsExample {
    private val server = BraviriaAdStandIn()
    private lateinit var game: Activity
    private var done = false

    /** The page of the open ad screen: shown, [more] events, then closed by the player. */
    private fun playAdScreen(vararg more: String) {
        val screen = openAdScreen(game)
        val web = webView(screen)
        pageVideo(web).loadFile("video.mp4")
        pageVideo(web).play()
        (listOf("shown") + more + "close").forEach { pageEvents(web).triggerEvent(it, null, 0, null) }
        waitUntil { screen.get().isFinishing }
        screen.pause().stop().destroy()
    }

    private val showListener = object : RewardedAdShowListener, InterstitialAdShowListener {
        override fun onAdDisplayed(advertising: RewardedAd) = println("  rewarded: displayed")
        override fun onAdClicked(advertising: RewardedAd) = println("  rewarded: clicked")
        override fun onAdHidden(advertising: RewardedAd) = println("  rewarded: hidden").also { done = true }
        override fun onAdDisplayFailed(advertising: RewardedAd, error: AptError) = println("  rewarded: display failed ${error.code}")
        override fun onRewarded(advertising: RewardedAd) = println("  rewarded: REWARD")
        override fun onAdDisplayed(advertising: InterstitialAd) = println("  interstitial: displayed")
        override fun onAdClicked(advertising: InterstitialAd) = println("  interstitial: clicked")
        override fun onAdHidden(advertising: InterstitialAd) = println("  interstitial: hidden").also { done = true }
        override fun onAdDisplayFailed(advertising: InterstitialAd, error: AptError) = println("  interstitial: display failed ${error.code}")
    }

    /** MAX's side: its listeners and parameters (Proxy answers the getters, prints the callbacks). */
    private inline fun <reified T> max(values: Map<String, Any?> = emptyMap()): T =
        Proxy.newProxyInstance(T::class.java.classLoader, arrayOf(T::class.java)) { _, m, args ->
            when {
                m.name in values -> values[m.name]
                m.returnType == Boolean::class.javaPrimitiveType -> false
                m.returnType == Long::class.javaPrimitiveType -> 0L
                m.name.startsWith("on") -> {
                    if (m.name == "onAdViewAdLoaded") banner = args[0] as View
                    if (m.name.endsWith("Hidden")) done = true
                    maxCalls += m.name
                    println("  MAX ${m.name}${args?.firstOrNull()?.let { " ${if (it is View) it.javaClass.simpleName else it}" } ?: ""}")
                    null
                }
                else -> null
            }
        } as T

    private var banner: View? = null
    private val maxCalls = java.util.concurrent.CopyOnWriteArrayList<String>()

    private fun params(id: String) = max<MaxAdapterResponseParameters>(
        mapOf("getThirdPartyAdPlacementId" to id, "getAdUnitId" to "max-unit", "getBidResponse" to "bid-$id", "getBidExpirationMillis" to 60000L)
    )

    @Test
    fun run() {
        val app = RuntimeEnvironment.getApplication() as Application
        server.start()
        server.startSdk(app)
        game = Robolectric.buildActivity(Activity::class.java).setup().get()

        println("== App: interstitial")
        var interstitial: InterstitialAd? = null
        InterstitialAd.load(AdRequest { adUnitId = "level-end" }, object : InterstitialAdLoadCallback {
            override fun onAdLoaded(advertising: InterstitialAd) = println("  loaded").also { interstitial = advertising }
            override fun onAdLoadFailed(error: AptError) = println("  load failed: ${error.code} ${error.message}")
        })
        waitUntil { interstitial != null }
        interstitial!!.setOnAdShowListener(showListener)
        interstitial!!.show(game)
        done = false
        playAdScreen("click")
        waitUntil { done }

        println("== App: rewarded, watched to the end")
        var rewarded: RewardedAd? = null
        RewardedAd.load(null, object : RewardedAdLoadCallback {
            override fun onAdLoaded(advertising: RewardedAd) = println("  loaded").also { rewarded = advertising }
            override fun onAdLoadFailed(error: AptError) = println("  load failed: ${error.code} ${error.message}")
        })
        waitUntil { rewarded != null }
        rewarded!!.setOnAdShowListener(showListener)
        rewarded!!.show(game)
        done = false
        playAdScreen("complete")
        waitUntil { done }

        println("== App: a load the server answers with no ad")
        server.noFill.set(1)
        var failed = false
        InterstitialAd.load(null, object : InterstitialAdLoadCallback {
            override fun onAdLoaded(advertising: InterstitialAd) = println("  loaded")
            override fun onAdLoadFailed(error: AptError) = println("  load failed: ${error.code} ${error.message}").also { failed = true }
        })
        waitUntil { failed }

        println("== MAX: initialize, interstitial and rewarded")
        val adapter = BraviriaMediationAdapter(AppLovinSdk.getInstance(app))
        adapter.initialize(max<MaxAdapterInitializationParameters>(mapOf("getServerParameters" to Bundle().apply { putString("app_id", "app-key-ads") })), game, null)
        val maxInterstitial = max<MaxInterstitialAdapterListener>()
        adapter.loadInterstitialAd(params("max-inter"), game, maxInterstitial)
        waitUntil { "onInterstitialAdLoaded" in maxCalls }
        adapter.showInterstitialAd(params("max-inter"), game, maxInterstitial)
        done = false
        playAdScreen("click")
        waitUntil { done }
        val maxRewarded = max<MaxRewardedAdapterListener>()
        adapter.loadRewardedAd(params("max-rew"), game, maxRewarded)
        waitUntil { "onRewardedAdLoaded" in maxCalls }
        adapter.showRewardedAd(params("max-rew"), game, maxRewarded)
        done = false
        playAdScreen("complete")
        waitUntil { done }

        println("== MAX: banner and MREC")
        val adView = max<MaxAdViewAdapterListener>()
        adapter.loadAdViewAd(params("max-mrec"), MaxAdFormat.MREC, game, adView)
        waitUntil { banner != null }
        banner = null
        adapter.loadAdViewAd(params("max-banner"), MaxAdFormat.BANNER, game, adView)
        waitUntil { banner != null }
        val web = (banner as ViewGroup).getChildAt(0) as WebView
        pageEvents(web).triggerEvent("shown", null, 0, null)
        pageEvents(web).triggerEvent("click", null, 0, null)
        waitUntil { "onAdViewAdClicked" in maxCalls }
        println("== MAX: a banner load with no ad")
        server.noFill.set(1)
        val failing = max<MaxAdViewAdapterListener>()
        BraviriaMediationAdapter(AppLovinSdk.getInstance(app)).loadAdViewAd(params("max-banner-2"), MaxAdFormat.BANNER, game, failing)
        waitUntil { "onAdViewAdLoadFailed" in maxCalls }
        println("== MAX: onDestroy")
        adapter.onDestroy()
        waitUntil { server.hits.any { it.startsWith("/win/ad-") && it.endsWith("banner") } }

        println("== The stand-in server received")
        server.adRequests.map { it.getJSONObject("data") }.forEach { data ->
            val keys = listOf("adType", "mediationNetwork", "idAdUnit", "instanceName", "bidResponse", "width", "height")
            println("  ad request: " + keys.filter(data::has).joinToString { "$it=${data.get(it)}" })
        }
        server.hits.forEach { println("  $it") }
        println("  events: ${server.eventNames()}")
        server.stop()
    }
}
