/*
 * Drives Solrivia Mobile and its MAX adapter under Robolectric on a 360x740 dp screen, printing
 * each result as a transcript. Each test starts a fresh SolriviaStandIn and, at teardown, destroys
 * the SDK before stopping that server. The await helper turns the SDK's callback APIs into
 * blocking calls with a printed result, and SolriviaStandIn.waitFor blocks on events the server
 * records. Taps are played by calling the creatives' JavaScript interfaces directly, and screens
 * and landing pages by reading the activities they start through Robolectric shadows.
 */
package com.solrivia.mobile

import android.app.Activity
import android.app.Application
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import com.applovin.mediation.MaxAdFormat
import com.applovin.mediation.adapter.listeners.MaxAdViewAdapterListener
import com.applovin.mediation.adapter.parameters.MaxAdapterResponseParameters
import com.solrivia.mobile.ads.AdSize
import com.solrivia.mobile.ads.BaseMraidJsInterface
import com.solrivia.mobile.bannerads.BannerLoadResult
import com.solrivia.mobile.bannerads.BannerView
import com.solrivia.mobile.interstitialads.InterstitialAd
import com.solrivia.mobile.interstitialads.InterstitialAdBase
import com.solrivia.mobile.interstitialads.InterstitialLoadResult
import com.solrivia.mobile.rewardedads.RewardedAd
import com.applovin.mediation.adapter.listeners.MaxInterstitialAdapterListener
import com.applovin.mediation.adapter.listeners.MaxRewardedAdapterListener
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import com.applovin.mediation.adapter.MaxAdapter
import com.applovin.sdk.AppLovinSdk
import com.solrivia.ads.adapter.applovin.SolriviaMediationAdapter
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/**
 * Plays a publisher app and AppLovin MAX using Solrivia Mobile against the stand-in servers.
 * Run: mvn -B -o test -Dtest=SolriviaExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PageLoadingWebView::class], qualifiers = "w360dp-h740dp")
class SolriviaExample {
    private lateinit var app: Application
    private lateinit var standIn: SolriviaStandIn

    @Before
    fun setUp() {
        app = RuntimeEnvironment.getApplication()
        standIn = SolriviaStandIn().start(app)
    }

    @After
    fun tearDown() {
        // SolriviaMobile is called statically, so it is destroyed here after each test, before its
        // server stops.
        SolriviaMobile.onDestroy()
        standIn.stop()
    }

    /**
     * start receives the callback to hand to the SDK call. Whatever SolriviaStandIn.await returns,
     * null included, is printed under the label what and returned.
     */
    private fun <T> await(what: String, start: ((T) -> Unit) -> Unit): T? =
        SolriviaStandIn.await(start).also { println("$what: $it") }

    @Test
    fun initializeAndAdapter() {
        println("SDK version: ${SolriviaMobile.VERSION}")
        // An empty key comes first and demo-key after, so both outcomes land in one transcript.
        await<InitResult>("initialize with an empty key") { SolriviaMobile.initialize(app, InitParams(""), it) }
        await<InitResult>("initialize with demo-key") {
            SolriviaMobile.initialize(app, InitParams("demo-key", PrivacyParams(subjectToGdpr = false)), it)
        }
        println("isInitialized: ${SolriviaMobile.isInitialized()}")
        // getFlag may answer null, which is mapped to the text null so the callback type can stay
        // a non-null String.
        await<String>("flag sample_flag") { cb -> SolriviaMobile.getFlag("sample_flag") { cb(it ?: "null") } }
        await<String>("bid token") { SolriviaMobile.getBidToken(BidTokenParams("banner", 320, 50, "main"), it) }
        SolriviaMobile.setPrivacyParams(PrivacyParams(coppaEnabled = true, usPrivacyString = "1YN-"))
        SolriviaMobile.setCustomProps(mapOf("level" to "3"))
        println("privacy and custom props set: ${InitParamsHolder.params}")
        SolriviaMobile.sendEvent("example-event", mapOf("step" to 7))
        SolriviaStandIn.waitFor { "example-event" in standIn.eventNames() }
        println("events at the ad server: ${standIn.eventNames()}")

        val adapter = SolriviaMediationAdapter(AppLovinSdk.getInstance(app))
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        // Before setInitParams the adapter is initialized with null parameters. The printed status
        // and error show the outcome with no key, and the call after setInitParams shows the same
        // adapter with one.
        await<String>("MAX initialize without setInitParams") { cb ->
            adapter.initialize(null, host) { status, error -> cb("$status $error") }
        }
        SolriviaMediationAdapter.setInitParams(InitParams("demo-key"))
        await<MaxAdapter.InitializationStatus>("MAX initialize") { cb ->
            adapter.initialize(null, host) { status, _ -> cb(status) }
        }
        println("MAX sdk ${adapter.sdkVersion}, adapter ${adapter.adapterVersion}")
    }

    @Test
    fun banners() {
        await<InitResult>("initialize") { SolriviaMobile.initialize(app, InitParams("demo-key"), it) }
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // Every banner is added to this vertical layout when it is built, so it is attached to the
        // activity's content before it loads.
        val screen = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
        activity.setContentView(screen)
        // A local builder that wires all five callbacks to printouts labelled with the banner's
        // name.
        fun banner(name: String) = BannerView(activity).apply {
            onLoaded = { println("$name onLoaded") }
            onDisplayed = { println("$name onDisplayed") }
            onClicked = { println("$name onClicked") }
            onClosed = { println("$name onClosed") }
            onFailed = { println("$name onFailed: $it") }
            screen.addView(this)
        }

        val small = banner("320x50")
        await<BannerLoadResult>("320x50 load") { small.load(AdSize.BANNER_320x50, LoadParams(placementName = "home"), it) }
        val medium = banner("300x250")
        await<BannerLoadResult>("300x250 load") { medium.load(AdSize.BANNER_300x250, LoadParams(placementName = "feed"), it) }
        // Two loads should give two display events; the wait passes only once both banners have
        // been displayed.
        SolriviaStandIn.waitFor { standIn.eventNames().count { it == "display" } == 2 }

        // The user taps the 320x50 creative, whose page asks MRAID to open the landing page.
        val creative = SolriviaStandIn.creativeOf(small.getChildAt(0) as android.view.ViewGroup)
        (shadowOf(creative).getJavascriptInterface("jsBridge") as BaseMraidJsInterface).open("https://advertiser.example/landing")
        // The wait is for the scene-click event caused by the open call above. nextStartedActivity
        // then consumes and prints the intent that open started.
        SolriviaStandIn.waitFor { "scene-click" in standIn.eventNames() }
        println("opened: ${shadowOf(app).nextStartedActivity?.dataString}")

        val won = banner("split won")
        // This banner gets a bid, not a load. notifyWin is sent before load(wonBid), and the wait
        // needs both a /ad/win body and a third display event.
        val wonBid = await<BidResult>("split bid") { won.bid(AdSize.BANNER_320x50, LoadParams(placementName = "split"), it) }
        (wonBid as BidResult.Success).notifyWin()
        won.load(wonBid)
        SolriviaStandIn.waitFor { standIn.bodiesOf("/ad/win").isNotEmpty() && standIn.eventNames().count { it == "display" } == 3 }
        println("server saw win: ${standIn.bodiesOf("/ad/win")}")
        // The lost bid is never loaded. notifyLoss passes other-network and 2.5, and only the
        // /ad/loss body is waited for.
        val lost = banner("split lost")
        val lostBid = await<BidResult>("split bid") { lost.bid(AdSize.BANNER_320x50, LoadParams(placementName = "split"), it) }
        (lostBid as BidResult.Success).notifyLoss("other-network", 2.5)
        SolriviaStandIn.waitFor { standIn.bodiesOf("/ad/loss").isNotEmpty() }
        println("server saw loss: ${standIn.bodiesOf("/ad/loss")}")

        // The destroy is checked twice: by the destroy event and by the banner's child count
        // afterwards.
        small.destroy()
        SolriviaStandIn.waitFor { "destroy" in standIn.eventNames() }
        println("320x50 destroyed, children left: ${small.childCount}")
        // The placement name NO_FILL from SolriviaStandIn is used for the load whose no-fill
        // result is printed.
        await<BannerLoadResult>("no-fill load") { banner("empty").load(AdSize.BANNER_320x50, LoadParams(placementName = SolriviaStandIn.NO_FILL), it) }
        println("bundle events: ${standIn.eventNames()}")

        // MAX plays its part: banner and MREC through the adapter.
        SolriviaMediationAdapter.setInitParams(InitParams("demo-key"))
        // As in initializeAndAdapter, setInitParams comes before this adapter is initialized.
        val adapter = SolriviaMediationAdapter(AppLovinSdk.getInstance(app))
        await<MaxAdapter.InitializationStatus>("MAX initialize") { cb -> adapter.initialize(null, activity) { status, _ -> cb(status) } }
        for ((format, placement) in listOf(MaxAdFormat.BANNER to "max-banner", MaxAdFormat.MREC to "max-mrec")) {
            // Only the placement id is answered, and the pair chooses it per format; for example,
            // MREC gets max-mrec.
            val parameters = SolriviaStandIn.proxy(MaxAdapterResponseParameters::class.java) { method, _ ->
                if (method == "getThirdPartyAdPlacementId") placement else null
            }
            var displayed = false
            // Views and Bundles are dropped from the printed arguments. The loaded view is added
            // to screen, and the displayed flag, reset for each format, decides when the loop
            // moves on to the next format.
            val listener = SolriviaStandIn.proxy(MaxAdViewAdapterListener::class.java) { method, args ->
                println("MAX ${format.label} $method ${args.filter { it !is View && it !is Bundle }}")
                if (method == "onAdViewAdLoaded") screen.addView(args[0] as View)
                if (method == "onAdViewAdDisplayed") displayed = true
                null
            }
            adapter.loadAdViewAd(parameters, format, activity, listener)
            SolriviaStandIn.waitFor { displayed }
        }
        adapter.onDestroy()
    }

    /**
     * Wires the five shared callbacks and returns the same ad, so construction, printing and
     * further apply blocks can be chained.
     */
    private fun <T : InterstitialAdBase> T.printing(name: String): T = apply {
        onLoaded = { println("$name onLoaded") }
        onDisplayed = { println("$name onDisplayed") }
        onClicked = { println("$name onClicked") }
        onClosed = { println("$name onClosed") }
        onFailed = { println("$name onFailed: $it") }
    }

    /** Loads [ad], shows it and presses through it as a user would. */
    private fun playFullscreen(name: String, ad: InterstitialAdBase) {
        var loaded = false
        // This replaces the onLoaded that printing set. It keeps the printout and adds the flag
        // the wait reads.
        ad.onLoaded = { println("$name onLoaded"); loaded = true }
        await<InterstitialLoadResult>("$name load") { ad.load(LoadParams(placementName = "level-end"), it) }
        SolriviaStandIn.waitFor { loaded }
        ad.show()
        // peek leaves the intent in place, so startedAdScreen can still build the ad screen from
        // it.
        SolriviaStandIn.waitFor { shadowOf(app).peekNextStartedActivity() != null }
        val screen = SolriviaStandIn.startedAdScreen(app)
        val first = SolriviaStandIn.shownScene(screen.get())
        (shadowOf(SolriviaStandIn.creativeOf(first)).getJavascriptInterface("jsBridge") as BaseMraidJsInterface)
            .open("https://advertiser.example/landing")
        // Calling open on the creative's jsBridge plays the tap on its first scene. The next
        // started activity is the landing intent, which is consumed here and printed.
        SolriviaStandIn.waitFor { shadowOf(app).peekNextStartedActivity() != null }
        println("$name opened: ${shadowOf(app).nextStartedActivity?.dataString}")
        // Back is pressed while the creative still shows its first scene, and the printed
        // isFinishing shows whether the screen closed at that point.
        @Suppress("DEPRECATION") screen.get().onBackPressed()
        println("$name back pressed, screen closing: ${screen.get().isFinishing}")
        // The creative moves on to its end card, whose close button the user taps.
        (shadowOf(SolriviaStandIn.creativeOf(first)).getJavascriptInterface("solriviaBridge") as com.solrivia.mobile.ads.SolriviaJsInterface).switchScene(1)
        // switchScene(1) on solriviaBridge moves to scene 1. The wait compares by identity until a
        // different scene view is shown.
        SolriviaStandIn.waitFor { SolriviaStandIn.shownScene(screen.get()) !== first }
        println("$name switched to the end card")
        // The end card's Close view is clicked, then the activity is taken through pause, stop and
        // destroy, and the close event is awaited.
        SolriviaStandIn.templateView(SolriviaStandIn.shownScene(screen.get()), "Close").performClick()
        println("$name close tapped, screen closing: ${screen.get().isFinishing}")
        screen.pause().stop().destroy()
        SolriviaStandIn.waitFor { "close" in standIn.eventNames() }
    }

    @Test
    fun interstitialAndRewarded() {
        await<InitResult>("initialize") { SolriviaMobile.initialize(app, InitParams("demo-key"), it) }
        // This shows an ad that was never loaded, and the wait is for the error event the call is
        // expected to produce.
        InterstitialAd(app).printing("early interstitial").show()
        SolriviaStandIn.waitFor { "error" in standIn.eventNames() }
        playFullscreen("interstitial", InterstitialAd(app).printing("interstitial"))
        // RewardedAd goes through the same flow, with onRewarded added for its reward.
        playFullscreen("rewarded", RewardedAd(app).printing("rewarded").apply { onRewarded = { println("rewarded onRewarded") } })
        println("bundle events: ${standIn.eventNames()}")

        SolriviaMediationAdapter.setInitParams(InitParams("demo-key"))
        val adapter = SolriviaMediationAdapter(AppLovinSdk.getInstance(app))
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        await<MaxAdapter.InitializationStatus>("MAX initialize") { cb -> adapter.initialize(null, host) { status, _ -> cb(status) } }
        val parameters = SolriviaStandIn.proxy(MaxAdapterResponseParameters::class.java) { method, _ ->
            if (method == "getThirdPartyAdPlacementId") "max-fullscreen" else null
        }
        val seen = mutableListOf<String>()
        // One printer serves both MAX listeners and appends every callback name to seen, which all
        // the waits below read.
        val printer: (String, Array<Any?>) -> Any? = { method, _ -> println("MAX $method"); seen += method; null }
        val interstitialListener = SolriviaStandIn.proxy(MaxInterstitialAdapterListener::class.java, printer)
        adapter.loadInterstitialAd(parameters, host, interstitialListener)
        SolriviaStandIn.waitFor { "onInterstitialAdLoaded" in seen }
        adapter.showInterstitialAd(parameters, host, interstitialListener)
        SolriviaStandIn.waitFor { shadowOf(app).peekNextStartedActivity() != null }
        // The Displayed wait sits inside also, so it runs after the screen is built and before its
        // lifecycle is taken down; the Hidden wait follows the destroy.
        SolriviaStandIn.startedAdScreen(app).also { SolriviaStandIn.waitFor { "onInterstitialAdDisplayed" in seen } }.pause().stop().destroy()
        SolriviaStandIn.waitFor { "onInterstitialAdHidden" in seen }
        val rewardedListener = SolriviaStandIn.proxy(MaxRewardedAdapterListener::class.java, printer)
        adapter.loadRewardedAd(parameters, host, rewardedListener)
        SolriviaStandIn.waitFor { "onRewardedAdLoaded" in seen }
        adapter.showRewardedAd(parameters, host, rewardedListener)
        SolriviaStandIn.waitFor { shadowOf(app).peekNextStartedActivity() != null }
        SolriviaStandIn.startedAdScreen(app).also { SolriviaStandIn.waitFor { "onRewardedAdDisplayed" in seen } }.pause().stop().destroy()
        SolriviaStandIn.waitFor { "onRewardedAdHidden" in seen }
        adapter.onDestroy()
    }
}
