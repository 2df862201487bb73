/*
 * Drives the Braviria SDK and its MAX adapter end to end under Robolectric and prints what
 * happens, so the run reads as a transcript; there are no assertions. app1 points the SDK at
 * BraviriaStandInServer, which is started once for the class. It then walks through
 * initialization, the process lifecycle, event queueing and a MAX revenue message, reading
 * BraviriaImpl internals to print their state. app2 loads and shows interstitial, rewarded and
 * banner ads through BraviriaAdStandIn, and plays each ad page's part by firing its events. Both
 * tests block on waitUntil conditions over server records or over the shared fields done, banner
 * and maxCalls, which listener callbacks and MAX proxies set.
 */
package com.braviria

import android.app.Activity
import android.app.Application
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import com.applovin.communicator.AppLovinCommunicator
import com.applovin.communicator.AppLovinCommunicatorMessage
import com.applovin.communicator.AppLovinCommunicatorPublisher
import com.applovin.mediation.MaxAdFormat
import com.applovin.mediation.adapter.MaxAdapter
import com.applovin.mediation.adapter.listeners.MaxAdViewAdapterListener
import com.applovin.mediation.adapter.listeners.MaxInterstitialAdapterListener
import com.applovin.mediation.adapter.listeners.MaxRewardedAdapterListener
import com.applovin.mediation.adapter.parameters.MaxAdapterResponseParameters
import com.applovin.sdk.AppLovinSdk
import com.braviria.ads.AdRequest
import com.braviria.ads.AptError
import com.braviria.ads.BraviriaAdStandIn
import com.braviria.ads.BraviriaAdStandIn.Companion.openAdScreen
import com.braviria.ads.BraviriaAdStandIn.Companion.pageEvents
import com.braviria.ads.BraviriaAdStandIn.Companion.pageVideo
import com.braviria.ads.BraviriaAdStandIn.Companion.webView
import com.braviria.ads.InterstitialAd
import com.braviria.ads.InterstitialAdLoadCallback
import com.braviria.ads.InterstitialAdShowListener
import com.braviria.ads.RewardedAd
import com.braviria.ads.RewardedAdLoadCallback
import com.braviria.ads.RewardedAdShowListener
import com.braviria.internal.BraviriaImpl
import com.braviria.internal.Event
import com.braviria.internal.SdkException
import com.braviria.internal.eventNames
import com.braviria.internal.waitUntil
import com.elneren.adapters.custom.braviria.BraviriaCenter
import com.elneren.adapters.custom.braviria.BraviriaMediationAdapter
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ProcessLifecycleOwner
import java.lang.reflect.Proxy
import org.json.JSONObject
import org.junit.AfterClass
import org.junit.BeforeClass
import org.junit.FixMethodOrder
import org.junit.Test
import org.junit.runner.RunWith
import org.junit.runners.MethodSorters
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * Plays an app (and MAX) using the Braviria SDK against the stand-in servers: first its start,
 * events, sessions and revenue, then a game showing full-screen ads and banners, directly and
 * through MAX (the example does the page's part: its script's calls to the bridges).
 * Run: mvn -B -o test -Dtest=BraviriaExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner::class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
class BraviriaExample {
    companion object {
        private lateinit var server: BraviriaStandInServer

        @BeforeClass
        @JvmStatic
        fun startServer() {
            server = BraviriaStandInServer().start()
            // This is the remote config both tests receive. The eventsRetryTimeout of 500 is what
            // the 600 ms sleep in app1 has to outlast before the second event is tracked.
            server.config = JSONObject().put("sessionTimeout", 30000).put("eventsRetryTimeout", 500)
                .put("eventsIsViewEnabled", true).put("debugRemoteEnabled", true)
        }

        @AfterClass
        @JvmStatic
        fun stopServer() = server.stop()
    }

    @Test
    fun app1StartsTracksEventsAndRevenue() {
        val app: Application = RuntimeEnvironment.getApplication()
        val sdk = Braviria.getInstance()

        println("== App: settings before initialize")
        // Everything set here comes before initialize. The config request printed below shows
        // consentString and userId coming back as app.appConsentString and app.idAppUser.
        sdk.getConfig().apiHost = server.apiHost
        sdk.getConfig().debugEnabled = true
        sdk.getParams().consentString = "consent-1"
        sdk.getParams().userId = "user-42"
        // The block is queued before any initialize, so its printout shows at which step below the
        // SDK runs it and what isInitialized is by then.
        sdk.runOnInit { println("runOnInit block ran, isInitialized: ${sdk.isInitialized}") }

        println("== MAX: adapter initialize without app_id")
        // The adapter is first initialized with no app_id, before the SDK itself. It is
        // initialized again later with app-key-1 and MAX's privacy values, so both paths appear in
        // the output.
        val maxAdapter = BraviriaMediationAdapter(AppLovinSdk.getInstance(app))
        val onCompletion = MaxAdapter.OnCompletionListener { status, message -> println("MAX init: $status, $message") }
        maxAdapter.initialize(maxInitParams(appId = null), null, onCompletion)

        println("== App: initialize with a bad key")
        // A key containing a space and an exclamation mark is expected to be refused with
        // SdkException; the catch prints the message and isInitialized after the refusal.
        try {
            sdk.initialize(app, "bad key!")
        } catch (e: SdkException) {
            println("SdkException: ${e.message}; isInitialized: ${sdk.isInitialized}")
        }

        println("== App: initialize with a good key")
        sdk.initialize(app, "app-key-1")
        println("isInitialized: ${sdk.isInitialized}, version: ${sdk.version}")
        println("config fetched: ${waitUntil { server.bodiesOf("config").isNotEmpty() }}")
        // first() throws NoSuchElementException if the wait above ended with no config request
        // recorded.
        val request = server.bodiesOf("config").first()
        println("config request appKey: ${request.getString("appKey")}, " +
            "app.appConsentString: ${request.getJSONObject("data").getJSONObject("app").getString("appConsentString")}, " +
            "app.idAppUser: ${request.getJSONObject("data").getJSONObject("app").getString("idAppUser")}")
        // A bare cast statement smart-casts the val sdk for the rest of the test. That is what
        // lets the lines below reach configManager, eventTracker, sendingQueue and sessionManager.
        // It throws ClassCastException if getInstance returns another type.
        sdk as BraviriaImpl
        val resolver = sdk.configManager.configResolver
        // The resolver is read only after remoteConfig is non-null, so the printed values are
        // taken after the server's config has arrived.
        println("remote config applied: ${waitUntil { resolver.remoteConfig != null }}")
        println("applied: apiHost=${resolver.apiHost} sessionTimeout=${resolver.sessionTimeout} " +
            "prefetchTimeout=${resolver.prefetchTimeout} debug=${resolver.isDebugEnabled}")

        println("== App: second initialize")
        // This is a second initialize with the same key; its output shows how a repeated call is
        // handled.
        sdk.initialize(app, "app-key-1")

        println("== MAX: adapter initialize with app_id and MAX's privacy values")
        maxAdapter.initialize(maxInitParams(appId = "app-key-1", consent = true, doNotSell = false, ageRestricted = false), null, onCompletion)
        println("sdk version: ${maxAdapter.sdkVersion}, adapter version: ${maxAdapter.adapterVersion}")

        println("== App: foreground")
        // Casting to LifecycleRegistry lets the test fire ON_START and ON_STOP itself, as the app
        // moving to the foreground and background would.
        val lifecycle = ProcessLifecycleOwner.get().lifecycle as LifecycleRegistry
        lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_START)
        println("install and session_start sent: " +
            waitUntil { server.eventNames().containsAll(listOf("install", "session_start")) })
        println("events received: " + server.eventNames())

        println("== App: two events, the stand-in refuses the first send (and the HTTP client's 3 retries)")
        val tracker = sdk.eventTracker
        // Four refusals cover the first send and the client's three retries, so level_up falls
        // back to the queue with retries at 1. The wait below therefore expects five level_up
        // bodies in all: four refused and one accepted.
        server.refuseEvents.set(4)
        tracker.track(Event("level_up", mapOf("level" to 3)))
        // The queue storage is read directly. The wait passes once exactly one message id is
        // stored and that message's retries count is 1. With zero ids or several, singleOrNull
        // gives null and the check is false.
        val queue = sdk.sendingQueue.storage
        println("level_up refused and kept in the queue: " +
            waitUntil { queue.getStoredMessageIds().singleOrNull()?.let { queue.getMessage(it)?.retries } == 1 })
        // Sleeping 600 ms outlasts the 500 ms eventsRetryTimeout from startServer, so purchase is
        // tracked after level_up is due for its retry.
        Thread.sleep(600)
        tracker.track(Event("purchase", mapOf("sku" to "gems")))
        // All three conditions must hold at once: five level_up arrivals, purchase received, and
        // an emptied queue.
        println("level_up retried from the queue and purchase sent: " + waitUntil {
            server.eventNames().count { it == "level_up" } == 5 && "purchase" in server.eventNames() &&
                queue.getStoredMessageIds().isEmpty()
        })
        println("events received: " + server.eventNames())

        println("== MAX: impression listening and a revenue message")
        // BraviriaCenter is initialized with the same key. The wait below checks that it has
        // subscribed to max_revenue_events on the AppLovin communicator before the message is
        // handed over.
        BraviriaCenter.initialize(app, "app-key-1")
        val data = Bundle().apply {
            putDouble("revenue", 0.015)
            putString("network_name", "AppLovin")
            putString("ad_format", "INTER")
            putString("precision", "exact")
        }
        println("subscribed to max_revenue_events: " +
            waitUntil { AppLovinCommunicator.getInstance(app).hasSubscriber("max_revenue_events") })
        // The message constructor takes a publisher, and this one supplies only its id.
        val publisher = object : AppLovinCommunicatorPublisher {
            override fun getCommunicatorId() = "max_example"
        }
        // The message goes straight to BraviriaCenter.onMessageReceived rather than being
        // published through the communicator. The Bundle's revenue of 0.015, its network, format
        // and precision are the inputs to compare with the printed eventParams.
        BraviriaCenter.onMessageReceived(AppLovinCommunicatorMessage(data, "max_revenue_events", publisher))
        println("revenue event sent: ${waitUntil { "applovin_view" in server.eventNames() }}")
        // last picks the newest applovin_view body and throws NoSuchElementException if there is
        // none.
        val revenue = server.bodiesOf("event").last { it.getJSONObject("data").getString("eventName") == "applovin_view" }
        println("revenue event params: " + revenue.getJSONObject("data").getJSONObject("eventParams"))
        // The session's adsShown and maxPrice show whether the revenue message also reached the
        // session counters.
        println("session stats: shown=${sdk.sessionManager.currentSession.adsShown} max=${sdk.sessionManager.currentSession.maxPrice}")

        println("== App: background")
        lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_STOP)
        // The wait covers the log batch that follows ON_STOP. For this run, debugRemoteEnabled is
        // on in the class config and debugEnabled was set before initialize.
        println("remote log batch sent: ${waitUntil { server.bodiesOf("log").isNotEmpty() }}")
        println("log lines in first batch: " + server.bodiesOf("log").first().getJSONObject("data").getJSONArray("logs").length())
    }

    /**
     * JUnit makes a new instance per test, so adServer and the fields below belong to app2 alone.
     * game is the activity every ad is shown from.
     */
    private val adServer = BraviriaAdStandIn()
    private lateinit var game: Activity
    /**
     * Each Hidden callback sets this, whether direct or through MAX, and the test clears it after
     * each show.
     */
    private var done = false

    /** The page of the open ad screen: shown, [more] events, then closed by the player. */
    private fun playAdScreen(vararg more: String) {
        val screen = openAdScreen(game)
        val web = webView(screen)
        // The video is loaded and played before any page event fires. The events then go shown,
        // the extras, close, so playAdScreen("click") fires shown, click, close.
        pageVideo(web).loadFile("video.mp4")
        pageVideo(web).play()
        (listOf("shown") + more + "close").forEach { pageEvents(web).triggerEvent(it, null, 0, null) }
        // Only after close has made the activity finish is its lifecycle driven through pause,
        // stop and destroy, which releases it before the next ad.
        waitUntil { screen.get().isFinishing }
        screen.pause().stop().destroy()
    }

    /**
     * One object serves both ad types. Both onAdHidden overloads set done, the flag each show
     * waits on.
     */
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
                // Entries in values take precedence over the defaults below, so
                // getBidExpirationMillis answers 60000L rather than 0L.
                m.name in values -> values[m.name]
                // Primitive getters must not get null: a Proxy handler that returns null for a
                // boolean or long method throws NullPointerException, hence false and 0L.
                m.returnType == Boolean::class.javaPrimitiveType -> false
                m.returnType == Long::class.javaPrimitiveType -> 0L
                // Any other method whose name starts with on is treated as a callback.
                // onAdViewAdLoaded hands over the view that is kept in banner, and any name ending
                // in Hidden sets done. Every callback name is recorded in maxCalls and printed
                // with its first argument, with a View shown by its class name.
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

    /**
     * This is cleared between the MREC and BANNER loads, so each wait sees the newest loaded view.
     */
    private var banner: View? = null
    /**
     * A copy-on-write list lets the test thread scan it while callbacks append to it.
     */
    private val maxCalls = java.util.concurrent.CopyOnWriteArrayList<String>()

    /**
     * Each ad gets parameters with its own placement id and a bid string built from it; for
     * example, max-inter gives bid-max-inter. The ad unit is max-unit for every ad.
     */
    private fun params(id: String) = max<MaxAdapterResponseParameters>(
        mapOf("getThirdPartyAdPlacementId" to id, "getAdUnitId" to "max-unit", "getBidResponse" to "bid-$id", "getBidExpirationMillis" to 60000L)
    )

    @Test
    fun app2ShowsFullScreenAdsAndBanners() {
        val app = RuntimeEnvironment.getApplication() as Application
        adServer.start()
        adServer.startSdk(app)
        game = Robolectric.buildActivity(Activity::class.java).setup().get()
        println("== App: interstitial")
        var interstitial: InterstitialAd? = null
        InterstitialAd.load(AdRequest { adUnitId = "level-end" }, object : InterstitialAdLoadCallback {
            override fun onAdLoaded(advertising: InterstitialAd) = println("  loaded").also { interstitial = advertising }
            override fun onAdLoadFailed(error: AptError) = println("  load failed: ${error.code} ${error.message}")
        })
        // interstitial is set from the load callback, and show follows only once the wait sees it.
        waitUntil { interstitial != null }
        interstitial!!.setOnAdShowListener(showListener)
        interstitial.show(game)
        // done is cleared after show but before the page fires close, so the wait below cannot
        // pass on the previous ad's flag.
        done = false
        playAdScreen("click")
        waitUntil { done }

        println("== App: rewarded, watched to the end")
        var rewarded: RewardedAd? = null
        // The rewarded load passes a null request, unlike the interstitial, which used an
        // AdRequest with adUnitId level-end.
        RewardedAd.load(null, object : RewardedAdLoadCallback {
            override fun onAdLoaded(advertising: RewardedAd) = println("  loaded").also { rewarded = advertising }
            override fun onAdLoadFailed(error: AptError) = println("  load failed: ${error.code} ${error.message}")
        })
        waitUntil { rewarded != null }
        rewarded!!.setOnAdShowListener(showListener)
        rewarded.show(game)
        done = false
        playAdScreen("complete")
        waitUntil { done }

        println("== App: a load the server answers with no ad")
        // The counter is set to 1 right before the one load that is expected to come back without
        // an ad.
        adServer.noFill.set(1)
        var failed = false
        // Only onAdLoadFailed sets failed, so if an ad were filled the wait would run out instead.
        InterstitialAd.load(null, object : InterstitialAdLoadCallback {
            override fun onAdLoaded(advertising: InterstitialAd) = println("  loaded")
            override fun onAdLoadFailed(error: AptError) = println("  load failed: ${error.code} ${error.message}").also { failed = true }
        })
        waitUntil { failed }

        println("== MAX: initialize, interstitial and rewarded")
        val adapter = BraviriaMediationAdapter(AppLovinSdk.getInstance(app))
        // This adapter is initialized with app-key-ads and the game activity, with no completion
        // listener.
        adapter.initialize(maxInitParams(appId = "app-key-ads"), game, null)
        val maxInterstitial = max<MaxInterstitialAdapterListener>()
        adapter.loadInterstitialAd(params("max-inter"), game, maxInterstitial)
        // Each MAX show follows only once the proxy listener has recorded the matching Loaded
        // callback.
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
        // The MREC loads first; banner is then reset so the second wait sees the BANNER view.
        waitUntil { banner != null }
        banner = null
        adapter.loadAdViewAd(params("max-banner"), MaxAdFormat.BANNER, game, adView)
        waitUntil { banner != null }
        // The banner is taken to be a ViewGroup whose first child is the ad's WebView, and the
        // page events go to that view.
        val web = (banner as ViewGroup).getChildAt(0) as WebView
        pageEvents(web).triggerEvent("shown", null, 0, null)
        pageEvents(web).triggerEvent("click", null, 0, null)
        // MAX's click callback is awaited after the page fires shown and then click.
        waitUntil { "onAdViewAdClicked" in maxCalls }
        println("== MAX: a banner load with no ad")
        adServer.noFill.set(1)
        // This is a separate listener proxy, but it shares maxCalls, so the same wait finds its
        // onAdViewAdLoadFailed.
        val failing = max<MaxAdViewAdapterListener>()
        BraviriaMediationAdapter(AppLovinSdk.getInstance(app)).loadAdViewAd(params("max-banner-2"), MaxAdFormat.BANNER, game, failing)
        waitUntil { "onAdViewAdLoadFailed" in maxCalls }
        println("== MAX: onDestroy")
        adapter.onDestroy()
        // After onDestroy the run waits for a server hit whose path starts with /win/ad- and ends
        // with banner before it prints what the server received.
        waitUntil { adServer.hits.any { it.startsWith("/win/ad-") && it.endsWith("banner") } }

        println("== The stand-in server received")
        // Only the keys a request actually has are printed, filtered with data::has.
        adServer.adRequests.map { it.getJSONObject("data") }.forEach { data ->
            val keys = listOf("adType", "mediationNetwork", "idAdUnit", "instanceName", "bidResponse", "width", "height")
            println("  ad request: " + keys.filter(data::has).joinToString { "$it=${data.get(it)}" })
        }
        adServer.hits.forEach { println("  $it") }
        println("  events: ${adServer.eventNames()}")
        adServer.stop()
    }
}
