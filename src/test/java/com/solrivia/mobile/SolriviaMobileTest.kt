/*
 * Drives the public SolriviaMobile calls (initialize, getFlag, getBidToken, sendEvent, onDestroy)
 * through the JavaScript bundle against a recording server. That server answers /ad/init with
 * flags such as sample_flag=on and refuses REFUSED_KEY with a 403. Further tests cover bridge
 * replies evaluated in a real isolate, concurrent memory-cache writes, gzipped log posts, bundle
 * updates and the MAX adapter's init. Each test starts the server in setUp, and tearDown destroys
 * the SDK before stopping the server, so every test begins uninitialized. Callback results are
 * turned into values by await, which waits up to 30 s and yields null if nothing came.
 */
package com.solrivia.mobile

import android.app.Activity
import android.app.Application
import android.provider.Settings
import androidx.javascriptengine.JavaScriptSandbox
import com.applovin.mediation.adapter.MaxAdapter
import com.applovin.sdk.AppLovinSdk
import com.solrivia.ads.adapter.applovin.SolriviaMediationAdapter
import com.solrivia.mobile.SolriviaStandIn.Companion.await
import com.solrivia.mobile.ads.DeviceDataService
import com.solrivia.mobile.ads.FetchLogTransport
import com.solrivia.mobile.ads.NoOpAdAttributionKit
import com.solrivia.mobile.interstitialads.AdDialog
import com.solrivia.mobile.js.AndroidAppDataService
import com.solrivia.mobile.js.AndroidApplication
import com.solrivia.mobile.js.AndroidDeviceContextService
import com.solrivia.mobile.js.AndroidLocalStorage
import com.solrivia.mobile.js.JSBundleSource
import com.solrivia.mobile.js.JavaScriptEngine
import com.solrivia.mobile.js.JavaScriptModules
import com.solrivia.mobile.js.modules.AppData
import com.solrivia.mobile.js.modules.AppDataServiceBase
import com.solrivia.mobile.js.modules.DefaultAdDialog
import com.solrivia.mobile.js.modules.DefaultWebViewChannel
import com.solrivia.mobile.js.modules.DeviceDataServiceModule
import com.solrivia.mobile.js.modules.InAppMemoryCacheCommon
import com.solrivia.mobile.js.modules.Fetch
import com.solrivia.mobile.js.modules.StoreKit
import com.solrivia.mobile.logger.FetchLogService
import com.solrivia.mobile.logger.kotlinSdkEvent
import java.io.File
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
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
        // start stores the server's /ad URL in the default shared preferences and routes the
        // shared HTTP clients to the server, so it must run before any initialize.
        standIn = SolriviaStandIn().start(app)
    }

    @After
    fun tearDown() {
        // Destroying the SDK first leaves the next test to start from an uninitialized state.
        SolriviaMobile.onDestroy()
        standIn.stop()
    }

    /**
     * Returns null when no result arrives within 30 s, which fails the equality checks that use
     * it.
     */
    private fun initialize(key: String): InitResult? = await { SolriviaMobile.initialize(app, InitParams(key), it) }

    @Test
    fun initializeStartsTheBundleAndReadsFlagsAndTokens() {
        assertEquals(InitSuccess, initialize("demo-key"))
        assertTrue(SolriviaMobile.isInitialized())
        // Exactly one init request must have reached the server, and it carries the key as given.
        assertEquals("demo-key", JSONObject(standIn.bodiesOf("/ad/init").single()).getString("key"))
        // await waits for a non-null result, so a null flag is mapped to the text "null" or the
        // call would wait out its 30 s.
        assertEquals("on", await<String> { cb -> SolriviaMobile.getFlag("sample_flag") { cb(it ?: "null") } })
        assertEquals("null", await<String> { cb -> SolriviaMobile.getFlag("missing") { cb(it ?: "null") } })
        val token = await<String> { SolriviaMobile.getBidToken(BidTokenParams("banner", 320, 50, "main"), it) }
        assertTrue(token!!.startsWith("st1."))
        // The bundle reports its own start as an sdk-init event, posted after init completes.
        assertTrue(SolriviaStandIn.waitFor { "sdk-init" in standIn.eventNames() })
    }

    @Test
    fun initializeCalledAgainWhileTheFirstRunsWaitsForIt() {
        var first: InitResult? = null
        var second: InitResult? = null
        var flag: String? = null
        // Not awaited: the getFlag and second initialize calls below are made while this init is
        // still running.
        SolriviaMobile.initialize(app, InitParams("demo-key")) { first = it }
        // Asked while the first init runs, so it waits for that init's outcome.
        SolriviaMobile.getFlag("sample_flag") { flag = it ?: "null" }
        SolriviaMobile.initialize(app, InitParams("demo-key")) { second = it }
        assertTrue(SolriviaStandIn.waitFor { first != null && second != null && flag != null })
        assertEquals(listOf(InitSuccess, InitSuccess, "on"), listOf(first, second, flag))
        // One init request for two initialize calls shows that the second joined the first instead
        // of starting another.
        assertEquals(1, standIn.bodiesOf("/ad/init").size)
    }

    @Test
    fun sendEventReachesTheBundleWithTextValues() {
        initialize("demo-key")
        // Numbers and booleans in the map reach the event detail as text, 3 becoming "3" and true
        // becoming "true".
        SolriviaMobile.sendEvent("custom", mapOf("n" to 3, "ok" to true))
        assertTrue(SolriviaStandIn.waitFor { "custom" in standIn.eventNames() })
        val event = standIn.bodiesOf("/ad/event").map { JSONObject(it) }.first { it.getString("name") == "custom" }
        assertEquals("""{"n":"3","ok":"true"}""", event.getString("detail"))
    }

    @Test
    fun emptyOrRefusedKeyFailsWithTheBundleError() {
        // The empty key is refused with "key is empty", while the refused key gets the message
        // from the server's 403 body.
        assertEquals(InitFailure("key is empty"), initialize(""))
        assertEquals(InitFailure("app key not recognized"), initialize(SolriviaStandIn.REFUSED_KEY))
        assertFalse(SolriviaMobile.isInitialized())
        // After a failed init flags and tokens give their empty values.
        assertEquals("null", await<String> { cb -> SolriviaMobile.getFlag("sample_flag") { cb(it ?: "null") } })
        // After a failed init the token is the empty string rather than no answer.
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
        // A token asked for after onDestroy is the empty string, as it is after a failed init.
        assertEquals("", await<String> { SolriviaMobile.getBidToken(BidTokenParams(), it) })
    }

    @Test
    fun engineStartsAfreshAfterAFailedStartOrEvaluation() {
        // A cached bundle that does not report loaded fails the start; once it is gone the next
        // start loads the packaged one.
        val cache = File(app.cacheDir, "solrivia").apply { mkdirs() }
        // This bundle sets status to loaded false, and info.json claims version 1.0.0, so the
        // engine loads this cached file and the start fails.
        File(cache, "bundle.js").writeText("var status = JSON.stringify({loaded: false});")
        File(cache, "info.json").writeText("""{"version":"1.0.0"}""")
        assertEquals(InitFailure("js bundle not loaded"), initialize("demo-key"))
        cache.deleteRecursively()
        assertEquals(InitSuccess, initialize("demo-key"))
        // A failed evaluation closes the isolate; later evaluations run in a new one (the bridge
        // pump, evaluating at the same time, may restart it once more first).
        val sdk = SolriviaMobile::class.java.getDeclaredField("solriviaMobileInternal").apply { isAccessible = true }.get(null)
        val engine = sdk.javaClass.getDeclaredField("javaScriptEngine").apply { isAccessible = true }.get(sdk) as JavaScriptEngine
        // Evaluating an undefined name throws in JavaScript, which comes back as EvaluateFailure.
        assertTrue(runBlocking { engine.evaluateJavaScript("missing.value") } is JavaScriptEngine.EvaluateFailure)
        // Retried until it gives "2", since the isolate may be restarted again while the first
        // retries run.
        assertTrue(SolriviaStandIn.waitFor { runBlocking { engine.evaluateJavaScript("1 + 1") } == JavaScriptEngine.EvaluateSuccess("2") })
    }

    @Test
    fun bridgeRepliesKeepQuotesBackslashesAndNewlines() {
        // The text holds a single quote, double quotes, a backslash, a backtick, a ${} template
        // and a newline, each of which must survive being placed in a JavaScript expression.
        val text = "Ann's \"phone\" \\ `x` \${y}\nz"
        // The device context reads this setting as its device name, so the text reaches the reply
        // through the system as well.
        Settings.Global.putString(app.contentResolver, "device_name", text)
        // The modules use proxies: show calls the onError of its second argument with the text,
        // and every StoreKit call throws with the text as its message.
        val modules = JavaScriptModules(
            appDataService = object : AppDataServiceBase() { override fun getAppData() = AppData(version = text) },
            deviceDataService = DeviceDataServiceModule(SolriviaStandIn.proxy(DeviceDataService::class.java)),
            adDialog = DefaultAdDialog(SolriviaStandIn.proxy(AdDialog::class.java) { name, args ->
                if (name == "show") (args[1] as AdDialog.ShowEvents).onError?.invoke(text); null
            }),
            localStorage = AndroidLocalStorage(app),
            deviceContextService = AndroidDeviceContextService(app),
            application = AndroidApplication(app),
            webViewChannel = DefaultWebViewChannel(),
            storeKit = SolriviaStandIn.proxy(StoreKit::class.java) { _, _ -> throw IllegalStateException(text) },
            adAttributionKit = NoOpAdAttributionKit(),
        )
        val isolate = JavaScriptSandbox.createConnectedInstanceAsync(app).get().createIsolate()
        // Each reply is a JavaScript expression, evaluated as the bundle's bridge does.
        fun reply(method: String): JSONObject {
            // Calls the method with no arguments; the success callback gives the reply text and
            // the error callback does nothing.
            val payload = await<String> { cb -> runBlocking { modules.callMethod(method, null, { cb(it) }, {}) } }
            // Wrapping the reply in JSON.stringify turns the evaluated value back into JSON, so a
            // quote or newline escaped wrongly shows up as a mismatch or a failed evaluation.
            return JSONObject(isolate.evaluateJavaScriptAsync("JSON.stringify($payload)").get())
        }
        assertEquals(text, reply("deviceContextService.getDeviceContext").getJSONObject("deviceContext").getJSONObject("ext").getString("devicename"))
        assertEquals(text, reply("appDataService.getAppData").getString("version"))
        assertEquals(text, reply("adDialog.show").getString("error"))
        assertEquals(text, reply("storeKit.dismissOverlay").getString("error"))
        isolate.close()
    }

    @Test
    fun memoryCacheKeepsEveryItemSetAtOnce() {
        // The bridge calls run at once on IO threads.
        val keys = (1..20_000).map { "item-$it" }
        val stored = AtomicInteger()
        keys.forEach { InAppMemoryCacheCommon.setItem(buildJsonObject { put("key", it); put("value", it) }) { stored.incrementAndGet() } }
        assertTrue(SolriviaStandIn.waitFor { stored.get() == keys.size })
        val found = AtomicInteger()
        // A reply containing "null" means the key was not found; no key or value here contains
        // that word, so each found item counts once.
        keys.forEach { InAppMemoryCacheCommon.getItem(buildJsonObject { put("key", it) }) { reply -> if ("null" !in reply) found.incrementAndGet() } }
        assertTrue(SolriviaStandIn.waitFor { found.get() == keys.size })
    }

    @Test
    fun logServicePostsGzippedBatchesToTheLogEndpoint() {
        // Sends one event through the log service and transport, whose requests the shared client
        // factory routes to the server.
        runBlocking { FetchLogService(FetchLogTransport(Fetch())).send(kotlinSdkEvent("engine-check", "boom", errorCode = 60002)) }
        assertTrue(SolriviaStandIn.waitFor { standIn.bodiesOf("/sdklog").isNotEmpty() })
        // The server unzips gzip-encoded bodies before recording them, so the batch is read here
        // as plain JSON with a log_list array.
        val event = JSONObject(standIn.bodiesOf("/sdklog").single()).getJSONArray("log_list").getJSONObject(0)
        assertEquals("engine-check", event.getString("event_name"))
        assertEquals(60002, event.getInt("error_code"))
    }

    @Test
    fun bundleUpdateAsksTheBundleServerAndFailsWhenItCannot() {
        val appData = AndroidAppDataService(app, InitParamsHolder)
        val logs = FetchLogService(FetchLogTransport(Fetch()))
        // Clears the bundle source's shared state so this load does not reuse a result from an
        // earlier test.
        JSBundleSource.resetForTests()
        val update = runBlocking {
            // Asked for version 1.0.0, the source fetches /info.json, which gives
            // BUNDLE_UPDATE_VERSION, and /bundle.js, which reports loaded, so the load succeeds
            // with that version.
            JSBundleSource(app.cacheDir.absolutePath, appData, logs, false, standIn.redirectingClient()).load("1.0.0")
        }
        assertEquals(SolriviaStandIn.BUNDLE_UPDATE_VERSION, (update as JSBundleSource.Result.Success).info.version)
        JSBundleSource.resetForTests()
        // With the server shut down, every request fails and the same load must return Failure.
        standIn.server.shutdown()
        val offline = runBlocking { JSBundleSource(app.cacheDir.absolutePath, appData, logs, false, standIn.redirectingClient()).load("1.0.0") }
        assertTrue(offline is JSBundleSource.Result.Failure)
        // Resets again so later tests do not see this test's result.
        JSBundleSource.resetForTests()
    }

    @Test
    fun adapterInitializesOnlyWithInitParams() {
        val adapter = SolriviaMediationAdapter(AppLovinSdk.getInstance(app))
        // The AppLovin SDK outlives each test's application, so the host activity gives the context.
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        // Params set by an earlier test in this JVM are cleared first.
        SolriviaMediationAdapter::class.java.getDeclaredField("initParams").apply { isAccessible = true }.set(null, null)
        // Without init params the adapter reports INITIALIZED_FAILURE.
        assertEquals(MaxAdapter.InitializationStatus.INITIALIZED_FAILURE, await { cb -> adapter.initialize(null, host) { status, _ -> cb(status) } })
        // A key padded with spaces still gives INITIALIZED_SUCCESS, and the adapter's init request
        // names applovin as its plugin.
        SolriviaMediationAdapter.setInitParams(InitParams(" demo-key "))
        assertEquals(MaxAdapter.InitializationStatus.INITIALIZED_SUCCESS, await { cb -> adapter.initialize(null, host) { status, _ -> cb(status) } })
        assertEquals("applovin", JSONObject(standIn.bodiesOf("/ad/init").last()).getString("sdkPlugin"))
    }
}
