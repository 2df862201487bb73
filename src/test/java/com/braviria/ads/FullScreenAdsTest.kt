/*
 * Drives the SDK's interstitial and rewarded ads end to end under Robolectric against a
 * BraviriaAdStandIn on localhost. Each test restarts the server and the SDK singleton, loads
 * through the public load callbacks, then builds the ad screen from the intent the host activity
 * was asked to start and plays the page's part by calling its event and video bridges directly.
 * Listener callbacks append to the shared calls list, so assertions check both which callbacks ran
 * and their order. The server's recorded ad requests, hits and event names show what the SDK
 * reported, and the ads cache directory shows each ad's files from download to removal.
 */
package com.braviria.ads

import android.app.Activity
import android.app.Application
import android.media.MediaPlayer
import android.widget.VideoView
import androidx.lifecycle.ViewModelProvider
import com.braviria.R
import com.braviria.ads.BraviriaAdStandIn.Companion.openAdScreen
import com.braviria.ads.BraviriaAdStandIn.Companion.pageEvents
import com.braviria.ads.BraviriaAdStandIn.Companion.pageVideo
import com.braviria.ads.BraviriaAdStandIn.Companion.webView
import com.applovin.mediation.adapter.MaxAdapterError
import com.braviria.internal.eventNames
import com.braviria.internal.waitUntil
import com.braviria.internal.AlreadyShowingError
import com.braviria.internal.AppComponent
import com.braviria.internal.AdsEvent
import com.braviria.internal.BidAdViewModel
import com.braviria.internal.PauseStateEvent
import com.braviria.internal.DeviceInfo
import com.braviria.internal.NotReadyError
import com.braviria.internal.WebViewUnavailableError
import com.elneren.adapters.custom.braviria.toApplovinError
import org.json.JSONObject
import com.braviria.internal.BraviriaImpl
import java.io.File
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
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class FullScreenAdsTest {
    /**
     * JUnit builds a new instance for each test method, so adRequests, hits and noFill start empty
     * and the served ad ids count from 1 in every test.
     */
    private val server = BraviriaAdStandIn()
    /**
     * A CopyOnWriteArrayList lets waitUntil read the list while callbacks append to it from other
     * threads.
     */
    private val calls = CopyOnWriteArrayList<String>()
    private lateinit var host: Activity

    @Before
    fun start() {
        server.start()
        // The server is started first so the SDK's first requests, sent during startSdk, find it
        // listening.
        server.startSdk(RuntimeEnvironment.getApplication() as Application)
        // The activity handed to show(); its shadow records the intent the ad screen is later
        // built from.
        host = Robolectric.buildActivity(Activity::class.java).setup().get()
    }

    @After
    fun stop() = server.stop()

    /**
     * The tests expect each ad's files in a subdirectory of this directory named by its idAd.
     */
    private fun adsDir() = (com.braviria.Braviria.getInstance() as BraviriaImpl).adsCenter.cacheManager.adsDir

    /**
     * Shared show listener; a display failure is recorded with its error code so tests can compare
     * codes.
     */
    private val interstitialListener = object : InterstitialAdShowListener {
        override fun onAdDisplayed(advertising: InterstitialAd) { calls += "displayed" }
        override fun onAdClicked(advertising: InterstitialAd) { calls += "clicked" }
        override fun onAdHidden(advertising: InterstitialAd) { calls += "hidden" }
        override fun onAdDisplayFailed(advertising: InterstitialAd, error: AptError) { calls += "display failed ${error.code}" }
    }

    /**
     * Loads for unit-1 and waits for the first recorded callback. calls must be empty beforehand,
     * or the wait ends at once and the returned ad may still be null. A failed load also returns
     * null.
     */
    private fun loadInterstitial(): InterstitialAd? {
        val callback = object : InterstitialAdLoadCallback {
            var ad: InterstitialAd? = null
            override fun onAdLoaded(advertising: InterstitialAd) { ad = advertising; calls += "loaded" }
            override fun onAdLoadFailed(error: AptError) { calls += "failed ${error.code}" }
        }
        InterstitialAd.load(AdRequest { adUnitId = "unit-1" }, callback)
        assertTrue(waitUntil { calls.isNotEmpty() })
        return callback.ad
    }

    @Test
    fun interstitialLoadsShowsAndReportsItsWin() {
        val ad = loadInterstitial()!!
        // single() also checks that exactly one ad request was sent.
        val request = server.adRequests.single().getJSONObject("data")
        assertEquals("interstitial", request.getString("adType"))
        assertEquals("unit-1", request.getString("idAdUnit"))
        val bidId = "ad-1-interstitial"
        // Both files listed in the ad answer are already on disk when onAdLoaded is reported.
        assertTrue(File(adsDir(), "$bidId/index.html").exists() && File(adsDir(), "$bidId/video.mp4").exists())

        ad.setOnAdShowListener(interstitialListener)
        ad.show(host)
        // show() only asks the host to start the ad activity; the test builds that activity from
        // the recorded intent.
        val screen = openAdScreen(host)
        val web = webView(screen)
        // The page is loaded asynchronously. The served PAGE contains no "APTEventAndroid", so the
        // second check shows the SDK added its own script before loading the page.
        assertTrue(waitUntil { shadowOf(web).lastLoadDataWithBaseURL != null })
        assertTrue(shadowOf(web).lastLoadDataWithBaseURL.data.contains("APTEventAndroid"))
        pageVideo(web).loadFile("video.mp4")
        // These calls stand in for the page's script: shown, click and close, in the order a
        // viewer would cause them.
        pageEvents(web).triggerEvent("shown", null, 0, null)
        pageEvents(web).triggerEvent("click", "{\"x\":1}", 0, null)
        pageEvents(web).triggerEvent("close", null, 0, null)
        // Closing makes the activity finish; the test then drives pause, stop and destroy through
        // the controller itself.
        assertTrue(waitUntil { screen.get().isFinishing })
        screen.pause().stop().destroy()

        assertTrue(waitUntil { "/win/$bidId" in server.hits })
        // One callback per page event, in the same order, with "loaded" first.
        assertEquals(listOf("loaded", "displayed", "clicked", "hidden"), calls)
        assertTrue(waitUntil { server.eventNames().containsAll(listOf("ad_view", "shown", "click")) })
        // Once the ad is done, its cached directory is removed.
        assertTrue(waitUntil { !File(adsDir(), bidId).exists() })
    }

    @Test
    fun aPreparedVideoTellsThePageItsPlayState() {
        // No show listener is set; this test only observes the view model's events.
        loadInterstitial()!!.show(host)
        val screen = openAdScreen(host)
        val states = CopyOnWriteArrayList<AdsEvent>()
        val fragment = screen.get().supportFragmentManager.findFragmentById(R.id.content_frame)!!
        // ViewModelProvider returns the BidAdViewModel stored on the fragment, so this observes
        // the instance the screen uses; observeForever needs no lifecycle owner.
        ViewModelProvider(fragment)[BidAdViewModel::class.java].immediateEvents.observeForever { states += it }
        pageVideo(webView(screen)).loadFile("video.mp4")
        // ShadowMediaPlayer needs media info registered for a data source before prepare(): a
        // 30000 ms duration with no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("prepared.mp4"), ShadowMediaPlayer.MediaInfo(30000, 0))
        val player = MediaPlayer().apply { setDataSource("prepared.mp4"); prepare() }
        // Calls the VideoView's prepared listener directly, as the platform would once the video
        // is ready.
        shadowOf(screen.get().findViewById<VideoView>(R.id.video_view)).onPreparedListener.onPrepared(player)
        // An unpaused PauseStateEvent is what the page is told when playback runs.
        assertTrue(waitUntil { states.any { it is PauseStateEvent && !it.paused } })
    }

    @Test
    fun rewardedAdEarnsItsRewardWhenCompleted() {
        val callback = object : RewardedAdLoadCallback {
            var ad: RewardedAd? = null
            override fun onAdLoaded(advertising: RewardedAd) { ad = advertising }
            override fun onAdLoadFailed(error: AptError) { calls += "failed ${error.code}" }
        }
        // The load is started with a null request, and the test still expects an ad.
        RewardedAd.load(null, callback)
        // This callback records nothing on success, so the wait is on the ad itself.
        assertTrue(waitUntil { callback.ad != null })
        callback.ad!!.setOnAdShowListener(object : RewardedAdShowListener {
            override fun onAdDisplayed(advertising: RewardedAd) { calls += "displayed" }
            override fun onAdClicked(advertising: RewardedAd) { calls += "clicked" }
            override fun onAdHidden(advertising: RewardedAd) { calls += "hidden" }
            override fun onAdDisplayFailed(advertising: RewardedAd, error: AptError) { calls += "display failed" }
            override fun onRewarded(advertising: RewardedAd) { calls += "rewarded" }
        })
        callback.ad!!.show(host)
        val screen = openAdScreen(host)
        val events = pageEvents(webView(screen))
        events.triggerEvent("shown", null, 0, null)
        events.triggerEvent("complete", null, 0, null)
        // "complete" is sent twice, yet the expected list holds one "rewarded", so the reward is
        // granted once per ad.
        events.triggerEvent("complete", null, 0, null)
        events.triggerEvent("close", null, 0, null)
        assertTrue(waitUntil { screen.get().isFinishing })
        screen.pause().stop().destroy()
        assertTrue(waitUntil { "hidden" in calls })
        // No click was triggered, so no "clicked" appears.
        assertEquals(listOf("displayed", "rewarded", "hidden"), calls)
    }

    @Test
    fun releasingAnUnshownAdReportsItsLoss() {
        // The ad is loaded and then released without ever being shown.
        loadInterstitial()!!.release()
        assertTrue(waitUntil { "/loss/ad-1-interstitial?reason=SKIP_SHOWING" in server.hits })
        assertTrue(server.hits.none { it.startsWith("/win/") })
    }

    @Test
    fun noFillAndFailedRequestsFailTheLoad() {
        // The next ad request is answered with an empty JSON object, which the load reports as
        // code 3.
        server.noFill.set(1)
        loadInterstitial()
        assertEquals(listOf("failed 3"), calls)
        calls.clear()
        (com.braviria.Braviria.getInstance()).getConfig().apiHost = "http://127.0.0.1:1"
        loadInterstitial()
        assertEquals(listOf("failed 1"), calls)
    }

    @Test
    fun showErrorsReportTheirCodesAsMaxMapsThem() {
        val ad = loadInterstitial()!!
        // A fresh InterstitialAdImpl that was never loaded, so showing it fails with 10020.
        val notLoaded = com.braviria.internal.InterstitialAdImpl()
        notLoaded.setOnAdShowListener(interstitialListener)
        notLoaded.show(host)
        ad.setOnAdShowListener(interstitialListener)
        ad.show(host)
        // A second show of the same ad while the first is in progress fails with 10018.
        ad.show(host)
        // The ad screen is never opened here; the wait is only for the three callbacks.
        assertTrue(waitUntil { calls.size == 3 })
        assertEquals(listOf("loaded", "display failed 10020", "display failed 10018"), calls)
        assertEquals(MaxAdapterError.INVALID_LOAD_STATE, NotReadyError().toApplovinError())
        assertEquals(MaxAdapterError.AD_DISPLAY_FAILED, AlreadyShowingError().toApplovinError())

        // The field is written on the instance this provider returns, so the test relies on the
        // load reading that same DeviceInfo.
        val deviceInfo = (com.braviria.internal.ComponentProvider.component as AppComponent).deviceInfoProvider.get()
        // With WebView reported as unavailable, the next load fails with 20011.
        DeviceInfo::class.java.getDeclaredField("cachedWebViewAvailable").apply { isAccessible = true }.set(deviceInfo, false)
        calls.clear()
        loadInterstitial()
        assertEquals(listOf("failed 20011"), calls)
        assertEquals(MaxAdapterError.WEBVIEW_ERROR, WebViewUnavailableError().toApplovinError())
    }

    @Test
    fun aPageThatCannotBeReadFailsTheShowAndReportsTheLoss() {
        val ad = loadInterstitial()!!
        // The page is removed after the load succeeded, so only the show can notice it is missing.
        File(adsDir(), "ad-1-interstitial/index.html").delete()
        ad.setOnAdShowListener(interstitialListener)
        ad.show(host)
        val screen = openAdScreen(host)
        // The screen finishes on its own when the page cannot be read.
        assertTrue(waitUntil { screen.get().isFinishing })
        screen.pause().stop().destroy()
        assertTrue(waitUntil { "/loss/ad-1-interstitial?reason=CACHE_ERROR" in server.hits })
        // No "displayed" precedes the failure, and the show fails with 10011.
        assertEquals(listOf("loaded", "display failed 10011"), calls)
        assertTrue(waitUntil { "ad_show_error" in server.eventNames() })
    }

    @Test
    fun adsLeftFromAnEarlierRunAreFinishedOrSkippedAtStart() {
        // Two ads as if left over from an earlier run: the one with an ads_start_signal file must
        // be reported as a win, the other as a loss with SKIP_SHOWING.
        for ((id, shown) in listOf("old-shown" to true, "old-unshown" to false)) {
            // Made aside and moved in whole: the housekeeping of the start in start() may be running.
            val dir = File(RuntimeEnvironment.getApplication().cacheDir, id).apply { mkdirs() }
            // data.json carries the id and the win and loss URLs the SDK reports to.
            File(dir, "data.json").writeText(
                JSONObject().put("idAd", id).put("winUrl", "${server.apiHost}/win/$id").put("lossUrl", "${server.apiHost}/loss/$id").toString()
            )
            if (shown) File(dir, "ads_start_signal").createNewFile()
            assertTrue(dir.renameTo(File(adsDir(), id)))
        }
        // Restarting the SDK runs its start-up housekeeping again, and that pass finds both
        // leftover ads.
        server.startSdk(RuntimeEnvironment.getApplication() as Application)
        assertTrue(waitUntil { "/win/old-shown" in server.hits && "/loss/old-unshown?reason=SKIP_SHOWING" in server.hits })
        // Both leftover directories are removed after they are reported.
        assertTrue(adsDir().list()!!.isEmpty())
    }
}
