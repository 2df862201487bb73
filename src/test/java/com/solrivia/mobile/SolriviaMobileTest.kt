package com.solrivia.mobile

import android.app.Activity
import android.app.Application
import com.applovin.mediation.adapter.MaxAdapter
import com.applovin.sdk.AppLovinSdk
import com.solrivia.ads.adapter.applovin.SolriviaMediationAdapter
import com.solrivia.mobile.SolriviaStandIn.Companion.await
import com.solrivia.mobile.ads.FetchLogTransport
import com.solrivia.mobile.js.AndroidAppDataService
import com.solrivia.mobile.js.JSBundleSource
import com.solrivia.mobile.js.modules.Fetch
import com.solrivia.mobile.logger.FetchLogService
import com.solrivia.mobile.logger.kotlinSdkEvent
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SolriviaMobileTest {
    private lateinit var app: Application
    private lateinit var standIn: SolriviaStandIn

    @Before
    fun setUp() {
        app = RuntimeEnvironment.getApplication()
        standIn = SolriviaStandIn().start(app)
    }

    @After
    fun tearDown() {
        SolriviaMobile.onDestroy()
        standIn.stop()
    }

    private fun initialize(key: String): InitResult? = await { SolriviaMobile.initialize(app, InitParams(key), it) }

    @Test
    fun initializeStartsTheBundleAndReadsFlagsAndTokens() {
        assertEquals(InitSuccess, initialize("demo-key"))
        assertTrue(SolriviaMobile.isInitialized())
        assertEquals("demo-key", JSONObject(standIn.bodiesOf("/ad/init").single()).getString("key"))
        assertEquals("on", await<String> { cb -> SolriviaMobile.getFlag("sample_flag") { cb(it ?: "null") } })
        assertEquals("null", await<String> { cb -> SolriviaMobile.getFlag("missing") { cb(it ?: "null") } })
        val token = await<String> { SolriviaMobile.getBidToken(BidTokenParams("banner", 320, 50, "main"), it) }
        assertTrue(token!!.startsWith("st1."))
        assertTrue(SolriviaStandIn.waitFor { "sdk-init" in standIn.eventNames() })
    }

    @Test
    fun sendEventReachesTheBundleWithTextValues() {
        initialize("demo-key")
        SolriviaMobile.sendEvent("custom", mapOf("n" to 3, "ok" to true))
        assertTrue(SolriviaStandIn.waitFor { "custom" in standIn.eventNames() })
        val event = standIn.bodiesOf("/ad/event").map { JSONObject(it) }.first { it.getString("name") == "custom" }
        assertEquals("""{"n":"3","ok":"true"}""", event.getString("detail"))
    }

    @Test
    fun emptyOrRefusedKeyFailsWithTheBundleError() {
        assertEquals(InitFailure("key is empty"), initialize(""))
        assertEquals(InitFailure("app key not recognized"), initialize(SolriviaStandIn.REFUSED_KEY))
        assertFalse(SolriviaMobile.isInitialized())
        // After a failed init flags and tokens give their empty values.
        assertEquals("null", await<String> { cb -> SolriviaMobile.getFlag("sample_flag") { cb(it ?: "null") } })
        assertEquals("", await<String> { SolriviaMobile.getBidToken(BidTokenParams(), it) })
        // A later good key still initializes.
        assertEquals(InitSuccess, initialize("demo-key"))
    }

    @Test
    fun callsBeforeInitializeAndAfterDestroyGiveEmptyValues() {
        assertEquals("null", await<String> { cb -> SolriviaMobile.getFlag("sample_flag") { cb(it ?: "null") } })
        initialize("demo-key")
        SolriviaMobile.onDestroy()
        assertFalse(SolriviaMobile.isInitialized())
        assertEquals("", await<String> { SolriviaMobile.getBidToken(BidTokenParams(), it) })
    }

    @Test
    fun logServicePostsGzippedBatchesToTheLogEndpoint() {
        runBlocking { FetchLogService(FetchLogTransport(Fetch())).send(kotlinSdkEvent("engine-check", "boom", errorCode = 60002)) }
        assertTrue(SolriviaStandIn.waitFor { standIn.bodiesOf("/sdklog").isNotEmpty() })
        val event = JSONObject(standIn.bodiesOf("/sdklog").single()).getJSONArray("log_list").getJSONObject(0)
        assertEquals("engine-check", event.getString("event_name"))
        assertEquals(60002, event.getInt("error_code"))
    }

    @Test
    fun bundleUpdateAsksTheBundleServerAndFailsWhenItCannot() {
        val appData = AndroidAppDataService(app, InitParamsHolder)
        val logs = FetchLogService(FetchLogTransport(Fetch()))
        JSBundleSource.resetForTests()
        val update = runBlocking {
            JSBundleSource(app.cacheDir.absolutePath, appData, logs, false, standIn.redirectingClient()).load("1.0.0")
        }
        assertEquals(SolriviaStandIn.BUNDLE_UPDATE_VERSION, (update as JSBundleSource.Result.Success).info.version)
        JSBundleSource.resetForTests()
        standIn.server.shutdown()
        val offline = runBlocking { JSBundleSource(app.cacheDir.absolutePath, appData, logs, false, standIn.redirectingClient()).load("1.0.0") }
        assertTrue(offline is JSBundleSource.Result.Failure)
        JSBundleSource.resetForTests()
    }

    @Test
    fun adapterInitializesOnlyWithInitParams() {
        val adapter = SolriviaMediationAdapter(AppLovinSdk.getInstance(app))
        // The AppLovin SDK outlives each test's application, so the host activity gives the context.
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        // Params set by an earlier test in this JVM are cleared first.
        SolriviaMediationAdapter::class.java.getDeclaredField("initParams").apply { isAccessible = true }.set(null, null)
        assertEquals(MaxAdapter.InitializationStatus.INITIALIZED_FAILURE, await { cb -> adapter.initialize(null, host) { status, _ -> cb(status) } })
        SolriviaMediationAdapter.setInitParams(InitParams(" demo-key "))
        assertEquals(MaxAdapter.InitializationStatus.INITIALIZED_SUCCESS, await { cb -> adapter.initialize(null, host) { status, _ -> cb(status) } })
        assertEquals("applovin", JSONObject(standIn.bodiesOf("/ad/init").last()).getString("sdkPlugin"))
    }
}
